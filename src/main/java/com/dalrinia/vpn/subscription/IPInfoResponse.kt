/*
 * Holds an IP lookup result mapped by Gson and derives display text for address and location, with
 * "---" when data is missing.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

data class IPInfoResponse(
    val query: String?,
    @SerializedName("ip") val ipField: String?,
    val country: String?,
    val countryCode: String?,
    val city: String?,
    val lat: Double?,
    val lon: Double?,
    val isp: String?
) {
    /**
     * Prefers the "ip" JSON field, then query.
     */
    val ip: String get() = ipField ?: query ?: "---"
    /**
     * Joins whichever of city and countryCode is present, so city null and countryCode "DE" gives
     * "DE".
     */
    val location: String get() = listOfNotNull(city, countryCode).joinToString(", ").ifEmpty { "---" }
}
