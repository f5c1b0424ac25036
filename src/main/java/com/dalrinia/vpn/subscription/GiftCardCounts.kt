/*
 * Per-status gift card counts, where null stays distinct from zero.
 */
package com.dalrinia.vpn.subscription

data class GiftCardCounts(
    val available: Int? = null,
    val shared: Int? = null,
    val redeemed: Int? = null,
    val expired: Int? = null,
    val revoked: Int? = null
)
