package com.dalrinia.vpn.subscription

/** Top-level helper for detailed-status calls made from SubscriptionManager. */
internal suspend fun fetchDetailedStatus(token: String) =
    ApiService.getDetailedStatus(token, false)
