/*
 * Merges two accounts on the server and reports the outcome through onSuccess or onError. On
 * success, the returned user replaces the stored identity and the subscription status is reloaded.
 * Every path clears the loading flag before calling back.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

suspend fun SubscriptionManager.mergeAccountsFlow(
    token: String, sourceUserId: Int, targetUserId: Int,
    onSuccess: (MergeAccountResponse) -> Unit, onError: (String) -> Unit
) {
    try {
        val response = ApiService.mergeAccounts(token, sourceUserId, targetUserId)
        val newUser = response.user
        // A success flag with no user counts as failure, because there is nothing to store.
        if (response.success && newUser != null) {
            SecureAuthStore.updateUserInfo(newUser.id, newUser.email, newUser.name)
            SecureAuthStore.setIsDeviceAccount(newUser.isDeviceAccount, newUser.registrationType)
            loadSubscriptionStatus()
            _isLoading.value = false
            onSuccess(response)
        } else {
            _isLoading.value = false
            onError(response.message ?: "Merge failed")
        }
    } catch (e: HttpException) {
        Log.e("SubscriptionManager", "Merge accounts HTTP error ${e.code} code=${e.errorCode}")
        _isLoading.value = false
        _error.value = e.message
        // If handleAuthErrorCode handles the error, the user is sent to sign in again and the
        // code-specific messages below are skipped.
        val handled = handleAuthErrorCode(e, {})
        if (handled) { onError("Session expired. Please sign in again.") } else when (e.code) {
            409 -> onError("These accounts cannot be merged (conflict).")
            // An unhandled 401 re-authenticates the device, so the user is told to retry rather
            // than to sign in.
            401 -> { reAuthenticateDevice(); onError("Session expired. Please try again.") }
            else -> onError(e.message ?: "Merge failed")
        }
    } catch (e: Exception) { Log.e("SubscriptionManager", "Merge accounts error", e); _isLoading.value = false; _error.value = e.message; onError(e.message ?: "Merge failed") }
}
