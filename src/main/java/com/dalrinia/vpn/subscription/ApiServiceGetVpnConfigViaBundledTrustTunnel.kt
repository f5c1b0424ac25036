package com.dalrinia.vpn.subscription

internal suspend fun ApiService.getVpnConfigViaBundledTrustTunnel(
    token: String,
    trigger: String? = null,
): VpnConfigResponse {
    // Without a bundled client this throws rather than falling back to the shared client.
    val client = getOrCreateBundledTrustTunnelClient()
        ?: throw Exception("LocalTrustTunnelProxy unavailable")
    // Requests over the bundled TrustTunnel client always report via "k3".
    return executeGetVpnConfig(client, token, trigger, "k3")
}
