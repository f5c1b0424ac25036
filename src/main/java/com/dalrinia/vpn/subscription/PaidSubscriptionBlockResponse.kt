/*
 * Holds a success flag that defaults to false, plus an optional error, message, blocking
 * subscription and confirmation field.
 */
package com.dalrinia.vpn.subscription

data class PaidSubscriptionBlockResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val subscription: BlockingSubscription? = null,
    val confirmField: String? = null
)
