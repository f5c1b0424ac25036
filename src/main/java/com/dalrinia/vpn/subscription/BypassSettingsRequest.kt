/*
 * Bundles an enabled flag, required zone and domain lists, and two optional lists that default to
 * null.
 */
package com.dalrinia.vpn.subscription

data class BypassSettingsRequest(
    val enabled: Boolean,
    val zones: List<String>,
    val domains: List<String>,
    val sites: List<String>? = null,
    val domainsOff: List<String>? = null
)
