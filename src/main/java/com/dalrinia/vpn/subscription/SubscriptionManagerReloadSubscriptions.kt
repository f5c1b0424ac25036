/*
 * Reloads the current and full subscription data, then raises the changed flag.
 */
package com.dalrinia.vpn.subscription

fun SubscriptionManager.reloadSubscriptionsAndNotify() { loadSubscriptionStatus(); loadAllSubscriptions(); _subscriptionChanged.value = true }
