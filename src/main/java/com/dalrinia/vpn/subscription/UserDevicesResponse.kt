package com.dalrinia.vpn.subscription

/** Devices of the signed-in account. */
data class UserDevicesResponse(val success: Boolean = false, val devices: List<ApiDeviceInfo> = emptyList())
