/*
 * Result of saving bypass settings; success defaults to false, others null.
 */
package com.dalrinia.vpn.subscription

data class BypassSaveResponse(
    val success: Boolean = false,
    val data: BypassSettingsResponse? = null,
    val rejected: List<String>? = null,
    val error: String? = null
)
