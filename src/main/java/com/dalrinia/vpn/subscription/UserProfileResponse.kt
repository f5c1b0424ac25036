/*
 * Holds one user's profile fields together with flags and details for the Google, Apple, Telegram
 * and email sign-ins.
 */
package com.dalrinia.vpn.subscription

/**
 * Every parameter has a default, so an instance can be built from any subset of fields: absent
 * flags read false, id reads 0, and the rest read null.
 */
data class UserProfileResponse(
    val success: Boolean = false,
    val id: Int = 0,
    val email: String? = null,
    val name: String? = null,
    val username: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatar: String? = null,
    val emailIsPlaceholder: Boolean? = null,
    val hasGoogle: Boolean = false,
    val hasApple: Boolean = false,
    val hasTelegram: Boolean = false,
    val hasEmailAuth: Boolean = false,
    val googleEmail: String? = null,
    val appleEmail: String? = null,
    val telegramUsername: String? = null,
    val telegramName: String? = null
)
