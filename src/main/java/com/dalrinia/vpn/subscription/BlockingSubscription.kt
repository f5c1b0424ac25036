/*
 * Summarizes one subscription; every field is nullable and defaults to null.
 */
package com.dalrinia.vpn.subscription

data class BlockingSubscription(
    val id: Int? = null,
    val status: String? = null,
    val planName: String? = null,
    val endDate: String? = null,
    val autoRenew: Boolean? = null
)
