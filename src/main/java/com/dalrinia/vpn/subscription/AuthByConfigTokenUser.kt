/*
 * User returned by config-token authentication. Only id is required, and avatar, isDeviceAccount
 * and emailIsPlaceholder have defaults.
 */
package com.dalrinia.vpn.subscription

data class AuthByConfigTokenUser(
    val id: Int,
    val email: String?,
    val name: String?,
    val avatar: String? = null,
    val registrationType: String?,
    val isDeviceAccount: Boolean = false,
    val emailIsPlaceholder: Boolean? = null
)
