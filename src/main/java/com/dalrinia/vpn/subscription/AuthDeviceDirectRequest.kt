package com.dalrinia.vpn.subscription

/** Runs the device auth call with [ApiService.directClient]. */
suspend fun authDeviceDirectRequest(deviceId: String): AuthResponse {
    // Differs from authDeviceRequest only in the client passed.
    return ApiService.executeAuthDevice(ApiService.directClient, deviceId)
}
