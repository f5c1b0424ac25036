/*
 * Holds optional replacement group, location, country code and flag, each defaulting to null.
 */
package com.dalrinia.vpn.subscription

data class VpnAssignmentReplacement(
    val group: String? = null,
    val location: String? = null,
    val countryCode: String? = null,
    val flag: String? = null
)
