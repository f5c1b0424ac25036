/*
 * Holds a QR generation result; unset fields default to false, empty or null.
 */
package com.dalrinia.vpn.subscription

data class QrGenerateResponse(
    val success: Boolean = false,
    val token: String = "",
    val shortCode: String = "",
    val expiresAt: String? = null,
    val qrData: String = ""
)
