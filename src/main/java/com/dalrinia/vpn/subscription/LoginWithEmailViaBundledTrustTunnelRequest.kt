/*
 * Email login through the client from getOrCreateBundledTrustTunnelClient, throwing when none is
 * available; no bearer token or merge flag is passed.
 */
package com.dalrinia.vpn.subscription

internal suspend fun loginWithEmailViaBundledTrustTunnelRequest(email: String, password: String): AuthResponse {
    val bundledClient =
        ApiService.getOrCreateBundledTrustTunnelClient() ?: throw Exception("LocalTrustTunnelProxy unavailable")
    return ApiService.executeLoginWithEmail(bundledClient, email, password)
}
