package com.dalrinia.vpn.subscription

/**
 * Subscription may be null, and the four fields after it default to null when omitted.
 */
data class VerifyPurchaseResponse(
    val success: Boolean,
    val subscription: VerifiedSubscription?,
    val merged: Boolean? = null,
    val mergedIntoUserId: Int? = null,
    val newToken: String? = null,
    val user: MergedUser? = null
)
