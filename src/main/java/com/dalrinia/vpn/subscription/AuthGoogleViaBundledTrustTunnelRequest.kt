package com.dalrinia.vpn.subscription

/** Same call as [ApiService.authGoogle], but on the bundled TrustTunnel client. */
suspend fun authGoogleViaBundledTrustTunnelRequest(
    idToken: String,
    platform: String,
    deviceId: String,
): AuthResponse {
    val client = ApiService.getOrCreateBundledTrustTunnelClient()
        ?: throw Exception("LocalTrustTunnelProxy unavailable")
    // No bearer token or merge flag is passed, so executeAuthGoogle's defaults apply to them.
    return ApiService.executeAuthGoogle(client, idToken, platform, deviceId)
}
