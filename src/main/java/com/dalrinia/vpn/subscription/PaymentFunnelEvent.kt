/*
 * Requires stage and ts; platform, surface and sessionId default to null.
 */
package com.dalrinia.vpn.subscription

data class PaymentFunnelEvent(
    val stage: String,
    val ts: String,
    val platform: String? = null,
    val surface: String? = null,
    val sessionId: String? = null,
)
