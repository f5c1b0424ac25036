/*
 * Models a network policy reply for Gson, where each SerializedName key matches its property name
 * and every field is nullable with a null default. Two helpers flatten data from all backend
 * routes.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

/**
 * Routes whose ips are ["", "x"] and ["y"] give "x" as the first backend IP. A route with null
 * cidrs adds nothing, and null backendRoutes gives an empty list and null.
 */
data class NetworkPolicyResponse(
    @SerializedName("version") val version: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null,
    @SerializedName("backendRoutes") val backendRoutes: List<BackendRoute>? = null,
    @SerializedName("pollActiveSeconds") val pollActiveSeconds: Int? = null,
    @SerializedName("pollIdleSeconds") val pollIdleSeconds: Int? = null,
    @SerializedName("backoffMaxSeconds") val backoffMaxSeconds: Int? = null
) {
    /** Все CIDR из всех backendRoutes одним списком. */
    fun getAllCidrs(): List<String> =
        backendRoutes?.flatMap { it.cidrs ?: emptyList() } ?: emptyList()

    /** Первый непустой IP среди backendRoutes. */
    fun getFirstBackendIp(): String? =
        backendRoutes?.firstNotNullOfOrNull { it.ips?.firstOrNull { ip -> ip.isNotBlank() } }
}
