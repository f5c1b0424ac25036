package com.dalrinia.vpn.subscription

/** The signed-in user in auth and link answers. */
data class UserInfo(
    val id: Int,
    val email: String?,
    val name: String?,
    val avatar: String? = null,
    val registrationType: String? = null,
    val isDeviceAccount: Boolean = false,
    val emailIsPlaceholder: Boolean? = null,
) : UserLoginResponse.UserData
