/*
 * Describes how a gift card displays: image, aspect ratio, code box and texts, all optional.
 */
package com.dalrinia.vpn.subscription

data class GiftCardView(
    val imageUrl: String? = null,
    val aspectRatio: Double? = null,
    val codeBox: GiftBox? = null,
    val subtitle: String? = null,
    val description: String? = null,
    val about: String? = null,
)
