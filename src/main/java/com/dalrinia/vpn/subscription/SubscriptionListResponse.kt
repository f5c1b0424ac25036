/*
 * Wraps a list of subscriptions together with a success flag and a count.
 */
package com.dalrinia.vpn.subscription

data class SubscriptionListResponse(
    val success: Boolean,
    val subscriptions: List<SubscriptionItem>,
    val count: Int
)
