package com.dalrinia.vpn.subscription

/**
 * Same auth call as [ApiService.authDevice], but always over the bundled TrustTunnel client.
 */
suspend fun authDeviceViaBundledTrustTunnelRequest(deviceId: String): AuthResponse {
    // When the bundled client can't be created this throws; no other client is tried.
    val client = ApiService.getOrCreateBundledTrustTunnelClient()
        ?: throw Exception("LocalTrustTunnelProxy unavailable")
    return ApiService.executeAuthDevice(client, deviceId)
}
