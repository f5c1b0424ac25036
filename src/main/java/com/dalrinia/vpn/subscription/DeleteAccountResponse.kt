/*
 * Deletes the account for the given token through ApiService and returns its response.
 */
package com.dalrinia.vpn.subscription

/**
 * Delete account
 */
suspend fun deleteAccountResponse(
    token: String,
    confirmPaidSubscription: Boolean
): SimpleResponse {
    return ApiService.deleteAccount(token, confirmPaidSubscription)
}
