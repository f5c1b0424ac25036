/*
 * Result of linking an account; merged defaults to false, mergedFrom to null.
 */
package com.dalrinia.vpn.subscription

data class LinkAccountResponse(
    val success: Boolean,
    val linked: Boolean,
    val merged: Boolean = false,
    val token: String?,
    val user: UserInfo?,
    val message: String?,
    val mergedFrom: MergedAccountInfo? = null,
)
