package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

/**
 * Limit state response
 */
data class LimitStateResponse(
    @SerializedName("hasLimits")
    val hasLimits: Boolean? = null,

    @SerializedName("isBlocked")
    val isBlocked: Boolean? = null,

    @SerializedName("mode")
    val mode: String? = null,

    @SerializedName("version")
    val version: String? = null
)
