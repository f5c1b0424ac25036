/*
 * Holds whether an account is blocked, with optional reason and time.
 */
package com.dalrinia.vpn.subscription

data class BlockingInfo(
    val isBlocked: Boolean = false,
    val reason: String? = null,
    val blockedAt: String? = null
)
