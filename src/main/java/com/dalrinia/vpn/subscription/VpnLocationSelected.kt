/*
 * Identifies the chosen location by city and country code, both nullable.
 */
package com.dalrinia.vpn.subscription

data class VpnLocationSelected(
    val city: String?,
    val countryCode: String?,
)
