/*
 * Carries a success flag and id, defaulting to false and null.
 */
package com.dalrinia.vpn.subscription

data class GiftNoticeShownResponse(
    val success: Boolean = false,
    val id: String? = null,
)
