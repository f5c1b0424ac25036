/*
 * Pairs a device id with a list of per-day counts; neither field has a default, so both must be
 * given.
 */
package com.dalrinia.vpn.subscription

data class ProtectionStatsRequest(val deviceId: String, val days: List<ProtectionDay>)
