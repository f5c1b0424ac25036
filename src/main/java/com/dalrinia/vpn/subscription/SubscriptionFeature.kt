/*
 * Pairs a feature key with its name, and as a data class it compares by both values.
 */
package com.dalrinia.vpn.subscription

data class SubscriptionFeature(
    val key: String,
    val name: String
)
