package com.dalrinia.vpn.subscription

/**
 * استجابة تحديد الموقع من السيرفر
 */
data class ServerLocationResponse(
    val success: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val country: String?,
    val city: String?,
    val ip: String?,
    val error: String?
)
