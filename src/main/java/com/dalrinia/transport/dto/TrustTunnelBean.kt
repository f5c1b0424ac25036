/*
 * Immutable data classes describe a TrustTunnel client configuration: top-level options with
 * defaults, one required endpoint holding server address, credentials and protocol choices, and
 * one required listener that can carry a SOCKS entry, an HTTP entry, both or neither.
 */
package com.dalrinia.transport.dto

/**
 * TrustTunnel configuration DTO.
 */
data class TrustTunnelBean(
    val loglevel: String = "debug",
    val vpn_mode: String = "general",
    val killswitch_enabled: Boolean = false,
    val exclusions: List<String> = emptyList(),
    val dns_upstreams: List<String> = emptyList(),
    val endpoint: EndpointBean,
    val listener: ListenerBean
) {
    /**
     * Only hostname, addresses, username and password lack defaults, so each must be passed
     * explicitly; upstream_protocol falls back to "http2".
     */
    data class EndpointBean(
        val hostname: String,
        val addresses: List<String>,
        val has_ipv6: Boolean = false,
        val username: String,
        val password: String,
        val client_random: String = "",
        val skip_verification: Boolean = false,
        val certificate: String = "",
        val upstream_protocol: String = "http2",
        val upstream_fallback_protocol: String = "",
        val anti_dpi: Boolean = false
    )

    /**
     * Only address is required; username and password default to empty strings.
     */
    data class SocksListenerBean(
        val address: String,
        val username: String = "",
        val password: String = ""
    )

    /**
     * Same shape as SocksListenerBean, kept as a separate type so the two listener kinds cannot be
     * swapped.
     */
    data class HttpListenerBean(
        val address: String,
        val username: String = "",
        val password: String = ""
    )

    /**
     * Both entries are nullable and default to null, so ListenerBean() sets up no listener at all.
     */
    data class ListenerBean(
        val socks: SocksListenerBean? = null,
        val http: HttpListenerBean? = null
    )
}
