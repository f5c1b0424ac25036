/*
 * Stores one assignment's group, location, country code, flag and assigner, all optional.
 */
package com.dalrinia.vpn.subscription

data class VpnAssignmentState(
    val group: String? = null,
    val location: String? = null,
    val countryCode: String? = null,
    val flag: String? = null,
    val assignedBy: String? = null
)
