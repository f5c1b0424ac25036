package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

/** Per-hostname routing entry returned by the backend */
data class BackendRoute(
    @SerializedName("host") val host: String? = null,
    @SerializedName("ips") val ips: List<String>? = null,
    @SerializedName("cidrs") val cidrs: List<String>? = null,
)
