/*
 * Describes a web subscription: required status, nullable type and end time.
 */
package com.dalrinia.vpn.subscription

data class WebSubscription(
    val type: String?,
    val status: String,
    val endsAt: String?,
)
