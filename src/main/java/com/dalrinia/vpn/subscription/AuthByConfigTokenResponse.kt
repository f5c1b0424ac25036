/*
 * Reply to authentication by config token; every field except success may be null.
 */
package com.dalrinia.vpn.subscription

data class AuthByConfigTokenResponse(
    val success: Boolean,
    val token: String?,
    val user: AuthByConfigTokenUser?,
    val subscriptions: List<SubscriptionItem>?,
    val configs: List<ConfigInfo>?
)
