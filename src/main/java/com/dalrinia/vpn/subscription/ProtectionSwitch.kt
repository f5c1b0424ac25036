/*
 * Holds enabled and chosen flags, false by default, plus a nullable active flag defaulting to
 * null.
 */
package com.dalrinia.vpn.subscription

data class ProtectionSwitch(
    val enabled: Boolean = false,
    val chosen: Boolean = false,
    val active: Boolean? = null,
)
