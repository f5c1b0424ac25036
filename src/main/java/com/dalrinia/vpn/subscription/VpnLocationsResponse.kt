/*
 * Holds available VPN locations along with the selected and default choices by id and group.
 */
package com.dalrinia.vpn.subscription

data class VpnLocationsResponse(
    val success: Boolean = false,
    val locations: List<VpnLocation> = emptyList(),
    val freeLocationLocked: Boolean = false,
    val selectedLocationId: Int? = null,
    val selectedGroup: String? = null,
    val defaultLocationId: Int? = null,
    val defaultGroup: String? = null,
    val locationsVersion: String? = null,
    val error: String? = null,
)
