package com.dalrinia.vpn.subscription

/** Retry for handleAuthErrorCode callbacks in SubscriptionManager: reloads the subscription status. */
internal suspend fun loadSubscriptionStatusRetry(manager: SubscriptionManager) {
    // Suspends until the reload returns; nothing is passed back.
    manager.loadSubscriptionStatus()
}
