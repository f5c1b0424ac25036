/*
 * An endpoint's domain, port and protocol, each of which may be null.
 */
package com.dalrinia.vpn.subscription

data class VpnEndpointDto(
    val domain: String?,
    val port: Int?,
    val protocol: String?
)
