/*
 * Represents subscription status as a closed set: an active plan with its details, or unknown.
 */
package com.dalrinia.vpn.subscription

sealed class SubscriptionState {
    /**
     * Defaults assume limits apply but are not yet exhausted.
     */
    data class Active(
        val subscriptionType: String,
        val subscriptionName: String?,
        val expiresAt: String?,
        val hasLimits: Boolean = true,
        val isLimitExhausted: Boolean = false
    ) : SubscriptionState()

    object Unknown : SubscriptionState()
}
