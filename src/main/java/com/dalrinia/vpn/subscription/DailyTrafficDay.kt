/*
 * Holds one day's received, sent and total traffic as nullable strings.
 */
package com.dalrinia.vpn.subscription

data class DailyTrafficDay(
    val date: String? = null,
    val rxBytes: String? = null,
    val txBytes: String? = null,
    val totalBytes: String? = null,
)
