/*
 * Links a Google identity to the current session by sending the Google ID token together with the
 * session token, then updates SubscriptionManager. If the response carries a new token, it is
 * applied as a fresh auth result; otherwise the subscription status is reloaded. Failures are
 * logged, recorded through setError and reported through onError. setLoading(false) runs on every
 * exit path, success or failure.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

internal suspend fun linkAccountSuspend(
    token: String,
    googleIdToken: String,
    manager: SubscriptionManager,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val response = linkAccountRequest(googleIdToken, token)
        if (response.success) {
            val newToken = response.token
            if (newToken != null) {
                manager.applyAuthSuccess(
                    newToken,
                    response.user?.id,
                    response.user?.email,
                    response.user?.name,
                    response.user?.avatar,
                    false,
                    emailIsPlaceholder = response.user?.emailIsPlaceholder
                )
            } else {
                manager.loadSubscriptionStatus()
            }
            response.merged
            onSuccess()
        } else {
            // A rejected response is thrown here so that the generic catch below logs it, records
            // the error and reports it through onError.
            throw Exception(response.message ?: "Failed to link account")
        }
    } catch (e: HttpException) {
        Log.e("SubscriptionManager", "Failed to link account: HTTP ${e.code} code=${e.errorCode}")
        manager.setError(e.message)
        // When handleAuthErrorCode returns true, the code-specific messages below are skipped and
        // the user is told to sign in again.
        val authHandled = manager.handleAuthErrorCode(e) { }
        if (!authHandled) {
            when (e.code) {
                401 -> {
                    manager.reAuthenticateDevice()
                    onError("Session expired. Please try again.")
                }
                409 -> onError("This Google account is already linked to another account.")
                else -> onError(e.message ?: "Failed to link account")
            }
        } else {
            onError("Session expired. Please sign in again.")
        }
    } catch (e: Exception) {
        Log.e("SubscriptionManager", "Failed to link account", e)
        manager.setError(e.message)
        onError(e.message ?: "Failed to link account")
    } finally {
        manager.setLoading(false)
    }
}
