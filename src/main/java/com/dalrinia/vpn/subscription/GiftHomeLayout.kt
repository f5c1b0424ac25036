/*
 * Holds the optional gift row height under GiftLayout.home; it defaults to null.
 */
package com.dalrinia.vpn.subscription

data class GiftHomeLayout(
    val giftRowHeight: Double? = null
)
