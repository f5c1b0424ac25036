/*
 * Holds a link code; success defaults to false and expiresIn to 300.
 */
package com.dalrinia.vpn.subscription

data class GoogleLinkCodeResponse(
    val success: Boolean = false,
    val code: String? = null,
    val expiresIn: Int = 300
)
