package com.dalrinia.vpn.subscription

/**
 * A card delivered by the server. [tile] is an optional tile carousel
 * shown with the card.
 */
data class ServerCard(
    val id: Int,
    val order: Int = 0,
    /** Inline title text. */
    val title: String? = null,
    val body: String? = null,
    /** Optional image URL. */
    val imageUrl: String? = null,
    val cta: ServerCardCta? = null,
    /** Optional tile carousel. */
    val tile: CarouselTile? = null,
)
