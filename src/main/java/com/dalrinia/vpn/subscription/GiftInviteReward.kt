/*
 * Holds a GiftInvite's reward as two nullable strings, status and at, both defaulting to null.
 */
package com.dalrinia.vpn.subscription

data class GiftInviteReward(
    val status: String? = null,
    val at: String? = null
)
