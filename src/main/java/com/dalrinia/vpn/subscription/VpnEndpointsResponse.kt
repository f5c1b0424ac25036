/*
 * Endpoint list plus probe count and update time; Gson maps snake_case keys to these properties.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.annotations.SerializedName

data class VpnEndpointsResponse(
    val endpoints: List<VpnEndpointDto>?,
    @SerializedName("parallel_probe_count")
    val parallelProbeCount: Int?,
    @SerializedName("updated_at")
    val updatedAt: String?
)
