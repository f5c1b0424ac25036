/*
 * Holds one gift card preview: whether the card can be redeemed, the reason and its message, and
 * nested tile, card and invite views.
 */
package com.dalrinia.vpn.subscription

data class GiftCardPreviewResponse(
    val success: Boolean = false,
    val code: String? = null,
    val status: String? = null,
    val premiumDays: Int? = null,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val ogImageUrl: String? = null,
    val message: String? = null,
    val expiresAt: String? = null,
    val kind: String? = null,
    val canRedeem: Boolean? = null,
    val reason: String? = null,
    val reasonMessage: String? = null,
    val lang: String? = null,
    val tile: GiftTile? = null,
    val card: GiftCardView? = null,
    val headline: String? = null,
    val invite: GiftInvite? = null
)
