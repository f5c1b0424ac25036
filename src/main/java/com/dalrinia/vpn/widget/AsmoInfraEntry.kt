/*
 * Holds one entry's address, location names and label, which defaults to "ASMO".
 */
package com.dalrinia.vpn.widget

data class AsmoInfraEntry(
    val ip: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val label: String = "ASMO",
)
