package com.dalrinia.vpn.subscription

/** При success=false приходит error/code. */
data class PromoActivateResponse(
    val success: Boolean,
    val trialDays: Int?,
    val message: String?,
    val error: String?,
    val code: String? = null,
    val merged: Boolean = false,
    val token: String? = null,
    val survivorUserId: Int? = null,
    val accountSwitched: Boolean = false,
    val user: MergeSurvivorUser? = null,
)
