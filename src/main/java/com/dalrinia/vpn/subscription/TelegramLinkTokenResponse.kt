/*
 * Holds a Telegram link token reply; defaults mean unsuccessful, no token and zero expiry.
 */
package com.dalrinia.vpn.subscription

data class TelegramLinkTokenResponse(
    val success: Boolean = false,
    val token: String? = null,
    val startParam: String? = null,
    val expiresIn: Int = 0
)
