/*
 * Describes one tile by an optional image URL and aspect ratio, both defaulting to null.
 */
package com.dalrinia.vpn.subscription

data class CarouselTile(
    val imageUrl: String? = null,
    val aspectRatio: Double? = null
)
