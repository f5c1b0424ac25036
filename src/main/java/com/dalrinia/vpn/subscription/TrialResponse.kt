/*
 * Holds a trial outcome: a success flag and an optional trial subscription.
 */
package com.dalrinia.vpn.subscription

data class TrialResponse(
    val success: Boolean,
    val subscription: TrialSubscription?
)
