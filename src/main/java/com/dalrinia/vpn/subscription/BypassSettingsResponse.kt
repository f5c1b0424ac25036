/*
 * Every field has a default, so an instance can be built with no arguments; error stays null
 * unless set.
 */
package com.dalrinia.vpn.subscription

data class BypassSettingsResponse(
    val enabled: Boolean = false,
    val zones: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val sites: List<String>? = null,
    val domainsOff: List<String>? = null,
    val error: String? = null
)
