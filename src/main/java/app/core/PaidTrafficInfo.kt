package app.core

/** A byte quota with [usedBytes] of [totalBytes] used; [resetAt] is when the backend resets it. */
data class PaidTrafficInfo(val totalBytes: Long, val resetAt: String?, val usedBytes: Long) : LimitInfo() {
    val isLimitReached: Boolean get() = usedBytes >= totalBytes
    val usagePercent: Int get() = if (totalBytes <= 0L) 100 else (usedBytes * 100 / totalBytes).toInt()
    fun isExhausted(): Boolean = isLimitReached
    fun percentUsed(): Int = usagePercent
}
