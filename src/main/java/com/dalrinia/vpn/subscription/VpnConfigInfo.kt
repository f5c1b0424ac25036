/*
 * Groups a tunnel URI, username and server details, each nullable with no default.
 */
package com.dalrinia.vpn.subscription

data class VpnConfigInfo(
    val trustTunnelUri: String?,
    val username: String?,
    val server: VpnConfigServerInfo?
)
