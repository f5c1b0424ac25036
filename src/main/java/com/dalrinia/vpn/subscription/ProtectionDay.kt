/*
 * Holds one day's ads, trackers and adult counts under a date string, defaulting to empty or zero.
 */
package com.dalrinia.vpn.subscription

data class ProtectionDay(
    val date: String = "",
    val ads: Long = 0,
    val trackers: Long = 0,
    val adult: Long = 0,
)
