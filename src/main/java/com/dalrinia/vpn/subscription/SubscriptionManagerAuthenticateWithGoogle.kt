/*
 * Signs in with a Google ID token and the device ID, then passes the response to
 * onAuthResponseReceived and updateSubscriptionState before calling onSuccess.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import app.core.DeviceIds

/**
 * Authenticate with Google ID Token
 */
suspend fun SubscriptionManager.authenticateWithGoogleFlow(
    idToken: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val response = ApiService.authGoogle(
            idToken = idToken,
            deviceId = DeviceIds.getDeviceId(context)
        )

        if (response.success && response.token != null) {
            onAuthResponseReceived(response)
            updateSubscriptionState(response)

            onSuccess()
        } else {
            // Routes a missing token or a false success flag through the catch below, so it is
            // logged, stored in _error and sent to onError.
            throw Exception("Authentication failed")
        }

    } catch (e: Exception) {
        Log.e("SubscriptionManager", "Authentication error", e)
        _error.value = e.message
        onError(e.message ?: "Authentication failed")
    } finally {
        // Loading is cleared on every outcome, after the callback has run.
        _isLoading.value = false
    }
}
