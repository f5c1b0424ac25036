package app.core

/** One stored speed test result as the history screen lists it (speeds in Mbps, latency in ms, time in epoch ms). */
data class SpeedTestRecord(
    @JvmField val download: Double,
    @JvmField val upload: Double,
    @JvmField val latency: Long,
    @JvmField val time: Long,
    @JvmField val protocol: String,
    @JvmField val cfCode: String,
    @JvmField val cfCity: String,
)
