/*
 * Groups an invite's counts, code, share URL, card id and nested reward; every field is nullable
 * and defaults to null.
 */
package com.dalrinia.vpn.subscription

data class GiftInvite(
    val invited: Int? = null,
    val goal: Int? = null,
    val code: String? = null,
    val shareUrl: String? = null,
    val cardId: String? = null,
    val reward: GiftInviteReward? = null
)
