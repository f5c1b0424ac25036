package com.dalrinia.vpn.subscription

import android.util.Log

suspend fun SubscriptionManager.resolveIdentityFromProfileFlow(token: String) {
    try {
        val p = ApiService.getUserProfile(token)
        // Avatar, device-account flag and registration type are left at their defaults.
        applyAuthSuccess(token, p.id, p.email, p.name,
            emailIsPlaceholder = p.emailIsPlaceholder)
    } catch (e: Exception) {
        Log.e("SubscriptionManager", "applyMergeResult: identity unresolved after merge — forcing re-auth", e)
        logout()
        _needsReauth.value = true
    }
}
