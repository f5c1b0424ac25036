/*
 * Reports a diagnostics result; missing fields default to false or null.
 */
package com.dalrinia.vpn.subscription

data class DiagnosticsResponse(
    val success: Boolean = false,
    val code: String? = null,
    val dailyLimitReached: Boolean? = null,
    val limitMode: String? = null
)
