package com.dalrinia.vpn.subscription

/** Carousel of gift card tiles. */
data class GiftCardCarousel(
    val show: Boolean? = null,
    val title: String? = null,
    val imageUrl: String? = null,
    val badge: Int? = null,
    val tiles: List<String>? = null
)
