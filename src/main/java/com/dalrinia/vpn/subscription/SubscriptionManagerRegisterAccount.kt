/*
 * Registers an email account with the current token and, on success, signs in with the returned
 * token and user. Success needs the success flag, a token and a user together. Anything else, or
 * any thrown error, clears the loading flag and ends in onError with a message.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

suspend fun SubscriptionManager.registerAccountFlow(
    token: String, email: String, password: String, name: String?,
    onSuccess: (RegisterAccountResponse) -> Unit, onError: (String) -> Unit
) {
    try {
        val response = ApiService.registerAccount(email, password, name, token)
        val newToken = response.token
        val newUser = response.user
        if (response.success && newToken != null && newUser != null) {
            // The sixth argument, false, is the isDeviceAccount flag, so the new login is treated
            // as a full account rather than a device account.
            applyAuthSuccess(newToken, newUser.id, newUser.email, newUser.name,
                newUser.avatar, false, registrationType = newUser.registrationType,
                emailIsPlaceholder = newUser.emailIsPlaceholder)
            _isLoading.value = false
            onSuccess(response)
        } else {
            _isLoading.value = false
            onError(response.message ?: "Registration failed")
        }
    } catch (e: HttpException) {
        Log.e("SubscriptionManager", "Register account HTTP error ${e.code} code=${e.errorCode}")
        _isLoading.value = false
        _error.value = e.message
        val handled = handleAuthErrorCode(e, {})
        // Once handleAuthErrorCode has handled the error, the session is treated as expired.
        // Otherwise the HTTP code picks the message.
        if (handled) { onError("Session expired. Please sign in again.") } else when (e.code) {
            // A 409 means the email already exists, so the message points toward linking Google
            // instead.
            409 -> onError("This email is already registered. Try linking your Google account instead.")
            // Re-authenticates the device before asking the user to try again.
            401 -> { reAuthenticateDevice(); onError("Session expired. Please try again.") }
            else -> onError(e.message ?: "Registration failed")
        }
    } catch (e: Exception) { Log.e("SubscriptionManager", "Register account error", e); _isLoading.value = false; _error.value = e.message; onError(e.message ?: "Registration failed") }
}
