/*
 * Asks the server for the VPN subscription URL for a token and passes it to onSuccess, or a
 * message to onError.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

/**
 * Get VPN subscription URL
 */
suspend fun SubscriptionManager.getVpnConfigFlow(
    token: String,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    try {
        val response = ApiService.getVpnConfig(token)
        
        // The hide_free flag is stored before the success check, so it is saved even when no URL
        // comes back.
        prefs.edit()
            .putBoolean(
                "hide_free",
                response.hideFree
            )
            .apply()
        
        if (response.success && response.subscriptionUrl != null) {
            onSuccess(response.subscriptionUrl)
        } else {
            // Caught just below and sent to onError with this message; unlike the auth flows, this
            // one leaves _error and _isLoading unchanged.
            throw Exception("No VPN configuration available")
        }
        
    } catch (e: Exception) {
        Log.e("SubscriptionManager", "Failed to get VPN config", e)
        onError(e.message ?: "Failed to get VPN configuration")
    }
}
