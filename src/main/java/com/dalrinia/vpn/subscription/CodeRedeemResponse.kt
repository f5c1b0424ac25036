/*
 * Reports the result of redeeming a code: success, message or error, store state, and
 * account-merge details such as a token and surviving user.
 */
package com.dalrinia.vpn.subscription

/**
 * Boolean fields default to false and all others to null, so an omitted value reads as false or
 * null.
 */
data class CodeRedeemResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val code: String? = null,
    val appStoreState: String? = null,
    val appStoreEndsAt: String? = null,
    val merged: Boolean = false,
    val token: String? = null,
    val survivorUserId: Int? = null,
    val accountSwitched: Boolean = false,
    val user: MergeSurvivorUser? = null,
    val alreadyAttributed: Boolean = false,
    val transferredSubs: Int? = null
)
