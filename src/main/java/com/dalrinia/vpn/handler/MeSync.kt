package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.getUserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-reads the signed-in user's profile and stores it with the session (name, e-mail, avatar). */
object MeSync {
    suspend fun sync(context: Context, token: String, reason: String?) {
        try {
            val p = withContext(Dispatchers.IO) { ApiService.getUserProfile(token) }
            // A reply for another token (the session changed meanwhile) is dropped.
            if (SecureAuthStore.getToken() != token) return
            SubscriptionManager.getInstance(context).applyAuthSuccess(token, p.id, p.email, p.name, p.avatar,
                emailIsPlaceholder = p.emailIsPlaceholder)
        } catch (e: Exception) {
            Log.w("MeSync", "profile sync failed (${reason ?: "resume"}): ${e.message}")
        }
    }
}
