/*
 * Carries a success flag plus accepted and skipped integer counts, false or zero by default.
 */
package com.dalrinia.vpn.subscription

data class ProtectionStatsResponse(val success: Boolean = false, val accepted: Int = 0, val skipped: Int = 0)
