/*
 * Forwards Google sign-in to the shared auth call on the default client, passing each argument
 * unchanged.
 */
package com.dalrinia.vpn.subscription

suspend fun authGoogleRequest(idToken: String, platform: String, deviceId: String?, bearerToken: String?, confirmMerge: Boolean): AuthResponse {
    return ApiService.executeAuthGoogle(ApiService.client, idToken, platform, deviceId, bearerToken, confirmMerge)
}
