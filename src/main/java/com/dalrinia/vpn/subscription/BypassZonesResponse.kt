/*
 * Pairs a zone list, empty by default, with an optional site list that stays null when not given.
 */
package com.dalrinia.vpn.subscription

data class BypassZonesResponse(
    val zones: List<BypassZone> = emptyList(),
    val sites: List<BypassSite>? = null
)
