/*
 * Holds what sharing a gift card yields: link, text, title, image and card.
 */
package com.dalrinia.vpn.subscription

data class GiftCardShareResponse(
    val success: Boolean = false,
    val url: String? = null,
    val shareText: String? = null,
    val title: String? = null,
    val imageUrl: String? = null,
    val card: GiftCard? = null
)
