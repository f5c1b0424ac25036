package com.dalrinia.vpn.subscription

/** Pre-formatted usage totals from the usage-stats call. */
data class UsageStatsResponse(
    val success: Boolean = false,
    val totalVolumeBytes: String = "0",
    val todayVolumeBytes: String = "0",
    val totalTimeSeconds: Int = 0,
    val todayTimeSeconds: Int = 0,
    val totalTimeFormatted: String? = null,
    val totalVolumeFormatted: String? = null,
    val todayTimeFormatted: String? = null,
    val todayVolumeFormatted: String? = null,
    val lastUpdatedFormatted: String? = null,
)
