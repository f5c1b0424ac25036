/*
 * Signs in with a config token and links the result to any account already stored on the device.
 * After authByConfigToken succeeds with both token and user, a stored user ID that differs from
 * the returned one triggers mergeAccounts using the stored token. A successful merge reloads
 * status and all subscriptions without saving new auth. Every other success path saves the
 * returned auth atomically, marks the user logged in and reloads status. Each outcome clears
 * _isLoading before its callback runs.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

/**
 * Authenticate using a config token.
 * Merges the current account into the target account when the user IDs differ.
 */
suspend fun SubscriptionManager.authenticateByConfigTokenFlow(
    configToken: String,
    onSuccess: (AuthByConfigTokenResponse) -> Unit,
    onError: (String) -> Unit
) {
    try {
        val response = ApiService.authByConfigToken(configToken)
        
        if (response.success && response.token != null && response.user != null) {
            // Check if we need to merge accounts
            val currentUserId = getUserId()
            val targetUserId = response.user.id
            
            // Merge only when a different user is already stored; with no stored ID or the same
            // ID, the new auth is just saved. Example: stored 5, target 9 merges 5 into 9.
            if (currentUserId != null && currentUserId != targetUserId) {
                // Current user is different from target user - need to merge
                val existingToken = getAuthToken()
                // The merge call is authorised with the current account's token, so without one it
                // falls back to replacing auth.
                if (existingToken != null) {
                    try {
                        val mergeResponse = ApiService.mergeAccounts(
                            idToken = existingToken,
                            targetUserId = targetUserId,  // The account we want to merge INTO
                            sourceUserId = currentUserId   // Current user to merge data FROM
                        )
                        
                        // On a successful merge the early return skips saveAuthAtomic, so the
                        // stored token and user stay as they were.
                        if (mergeResponse.success) {
                            loadSubscriptionStatus()
                            loadAllSubscriptions()
                            _isLoading.value = false
                            onSuccess(response)
                            return
                        } else {
                            Log.w("SubscriptionManager", "Merge failed: ${mergeResponse.message}, falling back to auth replacement")
                        }
                    } catch (e: Exception) {
                        // Errors from the merge or the reloads above land here and fall through to
                        // saving the new auth.
                        Log.w("SubscriptionManager", "Merge failed, falling back to auth replacement", e)
                    }
                }
            }
            
            // No merge or merge failed - just save auth
            saveAuthAtomic(
                token = response.token,
                userId = targetUserId,
                userEmail = response.user.email,
                userName = response.user.name,
                userAvatar = response.user.avatar,
                isDeviceAccount = response.user.isDeviceAccount,
                registrationType = response.user.registrationType,
                emailIsPlaceholder = response.user.emailIsPlaceholder
            )
            _isLoggedIn.value = true
            loadSubscriptionStatus()
            
            _isLoading.value = false
            onSuccess(response)
        } else {
            _isLoading.value = false
            onError("Authentication failed")
        }
    } catch (e: HttpException) {
        Log.e("SubscriptionManager", "Auth by config token HTTP error ${e.code}", e)
        _isLoading.value = false
        _error.value = e.message
        if (e.code == 401) {
            onError("Config token is invalid or expired.")
        } else {
            onError(e.message ?: "Authentication failed")
        }
    } catch (e: Exception) {
        Log.e("SubscriptionManager", "Auth by config token error", e)
        _isLoading.value = false
        _error.value = e.message
        onError(e.message ?: "Authentication failed")
    }
}
