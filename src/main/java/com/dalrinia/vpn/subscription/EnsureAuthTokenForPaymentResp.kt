package com.dalrinia.vpn.subscription

/**
 * Requests a device account token, used when ensuring an auth token for payment.
 */
suspend fun ensureAuthTokenForPaymentResp(deviceId: String): AuthResponse {
    // A null deviceId is forwarded as is. Errors propagate to the caller.
    return ApiService.authDevice(deviceId)
}
