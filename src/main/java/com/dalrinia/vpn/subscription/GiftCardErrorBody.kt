/*
 * Gift card error payload, with every field optional and null by default.
 */
package com.dalrinia.vpn.subscription

data class GiftCardErrorBody(
    val success: Boolean? = null,
    val code: String? = null,
    val error: String? = null,
    val message: String? = null
)
