/*
 * Carries a web link URL, empty by default, with an optional expiry string.
 */
package com.dalrinia.vpn.subscription

data class WebLinkResponse(
    val success: Boolean = false,
    val url: String = "",
    val expiresAt: String? = null,
)
