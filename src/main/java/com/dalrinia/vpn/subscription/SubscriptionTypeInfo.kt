/*
 * Identifies a subscription type; displayName is typed Any? so it accepts any value or null.
 */
package com.dalrinia.vpn.subscription

data class SubscriptionTypeInfo(
    val id: Int,
    val name: String,
    val displayName: Any?
)
