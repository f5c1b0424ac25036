/*
 * Bundles success, merged and account-switched flags, all false by default, with a nullable token,
 * survivor user id and MergeSurvivorUser.
 */
package com.dalrinia.vpn.subscription

data class QrAuthorizeResponse(
    val success: Boolean = false,
    val merged: Boolean = false,
    val token: String? = null,
    val survivorUserId: Int? = null,
    val accountSwitched: Boolean = false,
    val user: MergeSurvivorUser? = null,
)
