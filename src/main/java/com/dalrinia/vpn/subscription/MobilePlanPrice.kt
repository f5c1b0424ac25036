/*
 * Holds one plan price: an amount in a currency for a billing period.
 */
package com.dalrinia.vpn.subscription

data class MobilePlanPrice(
    val id: Int,
    val billingPeriod: String,
    val amount: Double,
    val currency: String
)
