/*
 * Wraps a daily traffic series with its timezone and range; success defaults to false.
 */
package com.dalrinia.vpn.subscription

data class DailyTrafficResponse(
    val success: Boolean = false,
    val tz: String? = null,
    val range: Int? = null,
    val series: List<DailyTrafficDay>? = null,
)
