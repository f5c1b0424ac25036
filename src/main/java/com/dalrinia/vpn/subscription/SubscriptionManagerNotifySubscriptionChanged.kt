/*
 * Raises the subscription-changed flag so that observers can react.
 */
package com.dalrinia.vpn.subscription

fun SubscriptionManager.notifySubscriptionChanged() { _subscriptionChanged.value = true }
