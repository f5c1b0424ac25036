/*
 * Wraps a success flag and notice list; the list defaults to null, not empty.
 */
package com.dalrinia.vpn.subscription

data class GiftNoticesResponse(
    val success: Boolean = false,
    val notices: List<GiftNotice>? = null
)
