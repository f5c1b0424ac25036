/*
 * Holds the outcome of selecting a VPN location, plus failure and denial details.
 */
package com.dalrinia.vpn.subscription

data class VpnLocationSelectResponse(
    val success: Boolean = false,
    val location: VpnLocationSelected? = null,
    val needsReconnect: Boolean = false,
    val error: String? = null,
    val code: String? = null,
    val status: String? = null,
    val vpnDeniedReason: String? = null,
    @Transient val httpStatus: Int = 0,
)
