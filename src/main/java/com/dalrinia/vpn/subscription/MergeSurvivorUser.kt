package com.dalrinia.vpn.subscription

/**
 * The surviving user in a merge. Every field has a default, so missing keys
 * decode to these values.
 */
data class MergeSurvivorUser(
    val id: Int = 0,
    val email: String? = null,
    val emailIsPlaceholder: Boolean? = null,
    val name: String? = null,
    val isDeviceAccount: Boolean? = null,
    val registrationType: String? = null
)
