package app.core

/** One config's usage row on the statistics screen. */
class StatsEntry(
    @JvmField val key: String, @JvmField val typeName: String, @JvmField val owner: String?,
    @JvmField val totalSeconds: Int, @JvmField val todaySeconds: Int,
    @JvmField val totalBytes: Long, @JvmField val todayBytes: Long, @JvmField val free: Boolean,
)
