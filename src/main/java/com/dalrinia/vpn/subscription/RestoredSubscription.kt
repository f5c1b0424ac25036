/*
 * Describes a restored subscription; id and status are required, while endDate and type may be
 * null.
 */
package com.dalrinia.vpn.subscription

data class RestoredSubscription(
    val id: Int,
    val status: String,
    val endDate: String?,
    val type: SubscriptionTypeInfo?,
)
