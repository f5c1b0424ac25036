package com.dalrinia.vpn.subscription

/** Signals that subscriptions have changed */
fun SubscriptionManager.forceRefreshAllMarkChanged() {
    // Only sets the flag; nothing here resets it.
    _subscriptionChanged.value = true
}
