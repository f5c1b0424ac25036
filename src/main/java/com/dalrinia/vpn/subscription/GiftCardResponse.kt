/*
 * Groups a gift card, its layout and its texts; success defaults to false.
 */
package com.dalrinia.vpn.subscription

data class GiftCardResponse(
    val success: Boolean = false,
    val card: GiftCard? = null,
    val layout: GiftLayout? = null,
    val texts: Map<String, String>? = null,
)
