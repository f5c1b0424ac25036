package com.dalrinia.vpn.subscription

/**
 * Every field has a default, so an absent success flag reads false.
 */
data class GiftCardsMineResponse(
    val success: Boolean = false,
    val cards: List<GiftCard>? = null,
    val counts: GiftCardCounts? = null,
    val carousel: GiftCardCarousel? = null,
    // Layout metadata (e.g. gift row height).
    val layout: GiftLayout? = null,

    // Optional configurable UI strings.
    val texts: Map<String, String>? = null
)
