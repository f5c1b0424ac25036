package com.dalrinia.vpn.subscription

/**
 * Доменная зона в обходе.
 */
data class BypassZone(
    val id: String,
    val label: Map<String, String>? = null,
    val tlds: List<String>? = null
)
