/*
 * Runs the shared device auth call on the default ApiService.client.
 */
package com.dalrinia.vpn.subscription

suspend fun authDeviceRequest(deviceId: String): AuthResponse {
    return ApiService.executeAuthDevice(ApiService.client, deviceId)
}
