package com.dalrinia.vpn.subscription

/** A text box on a gift card image: position and size as fractions of the card, font size as a fraction of its height, colours as "#RRGGBB[AA]". */
data class GiftBox(
    val x: Double? = null, val y: Double? = null, val w: Double? = null, val h: Double? = null,
    val fontSize: Double? = null, val color: String? = null, val bg: String? = null, val align: String? = null,
)
