package com.dalrinia.vpn.subscription

/**
 * Device info from API.
 */
data class ApiDeviceInfo(
    val id: String,
    val name: String?,
    val type: String?,
    val lastActive: String?,
    val platform: String?,
    val osVersion: String?,
    val appVersion: String?,
    val isActive: Boolean? = null
) {
    val isActiveValue: Boolean get() = isActive == true
}
