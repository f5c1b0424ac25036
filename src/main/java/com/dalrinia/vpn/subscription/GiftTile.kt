/*
 * Tile image, aspect ratio, status text and status box, each null by default.
 */
package com.dalrinia.vpn.subscription

data class GiftTile(
    val imageUrl: String? = null,
    val aspectRatio: Double? = null,
    val statusText: String? = null,
    val statusBox: GiftBox? = null
)
