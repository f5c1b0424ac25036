package com.dalrinia.vpn.subscription

/**
 * Bandwidth limit information
 */
data class LimitsInfo(
    val speedLimitMbps: Int,
    val dailyDataMb: Int,
    val usedTodayMb: Int,
    val remainingMb: Int,
    val percentUsed: Int,
    val resetsAt: String,
    val resetsAtTimezone: String? = null,
    val resetsAtLocalTime: String? = null
)
