/*
 * Holds three Long tallies for ads, trackers and adult, each zero by default.
 */
package com.dalrinia.vpn.subscription

data class ProtectionCounts(val ads: Long = 0, val trackers: Long = 0, val adult: Long = 0)
