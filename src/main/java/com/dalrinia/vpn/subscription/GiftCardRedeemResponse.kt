/*
 * Holds the result of redeeming a gift card: a success flag that defaults to false, plus optional
 * premium, card, tile and invite details, each null unless supplied.
 */
package com.dalrinia.vpn.subscription

data class GiftCardRedeemResponse(
    val success: Boolean = false,
    val premiumDays: Int? = null,
    val premiumUntil: String? = null,
    val alreadyRedeemed: Boolean? = null,
    val cardId: String? = null,
    val tile: GiftTile? = null,
    val card: GiftCardView? = null,
    val kind: String? = null,
    val lang: String? = null,
    val title: String? = null,
    val invite: GiftInvite? = null,
    val pending: Boolean? = null,
)
