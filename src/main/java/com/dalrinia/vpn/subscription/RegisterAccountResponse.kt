/*
 * Holds an account registration result; only success is non-null, and the other fields may be
 * null.
 */
package com.dalrinia.vpn.subscription

data class RegisterAccountResponse(
    val success: Boolean,
    val message: String?,
    val token: String?,
    val user: AuthByConfigTokenUser?,
    val subscriptions: List<SubscriptionItem>?,
)
