/*
 * Merge result: counts of merged subscriptions and peers, with nullable user, subscriptions and
 * configs.
 */
package com.dalrinia.vpn.subscription

data class MergeAccountResponse(
    val success: Boolean,
    val mergedSubscriptions: Int,
    val mergedPeers: Int,
    val message: String?,
    val user: AuthByConfigTokenUser?,
    val subscriptions: List<SubscriptionItem>?,
    val configs: List<ConfigInfo>?
)
