/*
 * Holds a subscription status reply with active flag, expiry, source and optional mobile or web
 * details.
 */
package com.dalrinia.vpn.subscription

data class SubscriptionStatusResponse(
    val status: String,
    val isActive: Boolean,
    val expiresAt: String?,
    val source: String?,
    val mobileSubscription: MobileSubscription?,
    val webSubscription: WebSubscription?
)
