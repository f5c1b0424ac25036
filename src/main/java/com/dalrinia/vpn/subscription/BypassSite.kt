/*
 * Describes one site; every field has a default, so an instance can be built with no arguments.
 */
package com.dalrinia.vpn.subscription

data class BypassSite(
    val id: String = "",
    val name: Map<String, String>? = null,
    val domains: List<String>? = null,
    val iconUrl: String? = null,
    val order: Int? = null
)
