package com.dalrinia.vpn.subscription

import android.util.Log

internal suspend fun SubscriptionManager.startTrial(
        token: String,
        planId: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val response = ApiService.startTrial(token, planId)
            if (response.success) {
                // expiresAt is null when the response carries no subscription or trialEndsAt.
                _subscriptionState.value = SubscriptionState.Active(
                    type = "trial",
                    planName = response.subscription?.plan?.name,
                    expiresAt = response.subscription?.trialEndsAt
                )
                onSuccess()
            } else {
                // Routes an unsuccessful response through the catch so that _error and onError
                // both receive "Failed to start trial".
                throw Exception("Failed to start trial")
            }
        } catch (e: Exception) {
            Log.e("SubscriptionManager", "Failed to start trial", e)
            _error.value = e.message
            onError(e.message ?: "Failed to start trial")
        } finally {
            // _isLoading is cleared on success and failure alike.
            _isLoading.value = false
        }
}
