/*
 * Every field has a default, so a bare instance reads as failure with no payment URL.
 */
package com.dalrinia.vpn.subscription

data class PaymentCreateResponse(
    val success: Boolean = false,
    val paymentUrl: String? = null,
    val orderId: String? = null,
    val error: String? = null,
    val idempotentReplay: Boolean = false,
    val paymentId: Int? = null,
)
