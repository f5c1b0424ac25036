/*
 * Fetches the full subscription list with the session token and stores it in SubscriptionManager;
 * any failure is only logged.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

/** Load full subscription list. Does not set loading/error. */
internal suspend fun loadAllSubscriptionsSuspend(
    token: String,
    manager: SubscriptionManager
) {
    try {
        val response = ApiService.getSubscriptionList(token)
        manager.setAllSubscriptions(response.subscriptions)
        response.subscriptions.size
    } catch (e: HttpException) {
        Log.e("SubscriptionManager", "Failed to load all subscriptions: HTTP ${e.code} code=${e.errorCode}")
        // handleAuthErrorCode gets loadAllSubscriptions as its retry; when it returns false, a 401
        // falls back to re-authenticating the device.
        if (!manager.handleAuthErrorCode(e) { manager.loadAllSubscriptions() }) {
            if (e.code == 401) manager.reAuthenticateDevice()
        }
    } catch (e: Exception) {
        Log.e("SubscriptionManager", "Failed to load all subscriptions", e)
    }
}
