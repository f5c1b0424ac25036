/*
 * Describes a server by host, port and location, each possibly absent.
 */
package com.dalrinia.vpn.subscription

data class VpnConfigServerInfo(
    val host: String?,
    val port: Int?,
    val location: String?
)
