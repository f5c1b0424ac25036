/*
 * Holds one notice's ids, kinds, createdAt, texts, image URLs, fromName, reward and buttons; every
 * property is nullable and defaults to null, so callers must handle absent values.
 */
package com.dalrinia.vpn.subscription

data class GiftNotice(
    val id: String? = null,
    val kind: String? = null,
    val cardId: String? = null,
    val cardKind: String? = null,
    val createdAt: String? = null,
    val title: String? = null,
    val message: String? = null,
    val imageUrl: String? = null,
    val tileImageUrl: String? = null,
    val subtitle: String? = null,
    val hint: String? = null,
    val fromName: String? = null,
    val reward: String? = null,
    val buttons: List<GiftNoticeButton>? = null
)
