/*
 * Every field has a default, and label is an optional string-to-string map.
 */
package com.dalrinia.vpn.subscription

data class PaymentMethodDto(
    val key: String = "",
    val label: Map<String, String>? = null,
    val icon: String? = null,
    val provider: String? = null,
)
