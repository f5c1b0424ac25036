/*
 * Carries the result of a device registration; message and deviceId may be null.
 */
package com.dalrinia.vpn.subscription

data class DeviceRegistrationResponse(
    val success: Boolean,
    val message: String?,
    val deviceId: Int?
)
