/*
 * Holds one gift card's data as nullable fields that all default to null, and its one method,
 * isShared, works out from status and sharedAt whether the card has been shared.
 */
package com.dalrinia.vpn.subscription

/**
 * Gift card with its [tile], [card] and [invite] views, the [url] to share,
 * and share/redeem lifecycle fields.
 */
data class GiftCard(
    val id: String? = null,
    val code: String? = null,
    val url: String? = null,
    val source: String? = null,
    val kind: String? = null,
    val status: String? = null,
    val premiumDays: Int? = null,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val ogImageUrl: String? = null,
    val tileImageUrl: String? = null,
    val issuedAt: String? = null,
    val expiresAt: String? = null,
    val daysLeft: Int? = null,
    val expiringSoon: Boolean? = null,
    val sharedAt: String? = null,
    val sharedVia: String? = null,
    val sharedChannels: List<String>? = null,
    val message: String? = null,
    val redeemedAt: String? = null,
    val canShare: Boolean? = null,
    val shareText: String? = null,
    val lang: String? = null,
    val tile: GiftTile? = null,
    val card: GiftCardView? = null,
    val invite: GiftInvite? = null
) {
    /**
     * Either signal is enough, so status "redeemed" with a non-blank sharedAt still counts as
     * shared, while a null or blank sharedAt with any other status does not.
     */
    fun isShared(): Boolean = status == "shared" || !sharedAt.isNullOrBlank()
}
