/*
 * Describes renewal details; each field is nullable and defaults to null, so any may be left out.
 */
package com.dalrinia.vpn.subscription

data class SubscriptionRenewal(
    val provider: String? = null,
    val renewType: String? = null,
    val autoRenew: Boolean? = null,
    val nextChargeAt: String? = null,
    val expiresAt: String? = null,
    val manageAction: RenewalManageAction? = null
)
