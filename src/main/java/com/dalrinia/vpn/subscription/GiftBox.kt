package com.dalrinia.vpn.subscription

/** A box on a gift card image, as fractions of the card. */
data class GiftBox(val x: Float = 0f, val y: Float = 0f, val w: Float = 0f, val h: Float = 0f)
