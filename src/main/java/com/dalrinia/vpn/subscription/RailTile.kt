/*
 * Describes one rail tile: its image, aspect ratio, optional RailAction and showWhen value, all
 * nullable.
 */
package com.dalrinia.vpn.subscription

data class RailTile(
    val id: String? = null,
    val imageUrl: String? = null,
    val aspectRatio: Double? = null,
    val action: RailAction? = null,
    val showWhen: String? = null,
)
