/*
 * Carries a subscription's speed cap, daily data allowance and today's usage, read by Gson from
 * JSON keys that match the property names.
 */
package com.dalrinia.transport.dto

import com.google.gson.annotations.SerializedName

/**
 * Data amounts are whole megabytes, and resetsAt stays a raw string that is not parsed here.
 */
data class SubscriptionLimits(
    @SerializedName("speedLimitMbps") val speedLimitMbps: Int,
    @SerializedName("dailyDataMb") val dailyDataMb: Int,
    @SerializedName("usedTodayMb") val usedTodayMb: Int,
    @SerializedName("remainingMb") val remainingMb: Int,
    @SerializedName("percentUsed") val percentUsed: Int,
    @SerializedName("resetsAt") val resetsAt: String
)
