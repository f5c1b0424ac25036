/*
 * Both fields have defaults, so a bare instance reads as invalid with no percent.
 */
package com.dalrinia.vpn.subscription

data class PromoValidateResponse(
    val valid: Boolean = false,
    val percent: Int? = null,
)
