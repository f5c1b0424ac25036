/*
 * Verifies a Play Billing purchase with the backend through ApiService, sending the purchase's
 * first product as the plan id, then passes the response to SubscriptionManager and calls
 * onSuccess. A failed or throwing first attempt leads to one identical second attempt after a
 * pause. If the second attempt also fails, the message goes to both the manager's error state and
 * onError. The manager's loading flag is cleared once the call ends.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.delay

internal class SubscriptionManagerVerifyPurchase(
    private val purchase: Purchase,
    private val token: String,
    private val manager: SubscriptionManager,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit
) {
    suspend operator fun invoke() {
        try {
            // Only the first product id is used as the plan id; a purchase with no products throws
            // here and goes straight to the retry path.
            val planId = purchase.products.firstOrNull()
                ?: throw Exception("No product in purchase")
            val purchaseToken = purchase.purchaseToken

            val response = ApiService.verifyPurchase(purchaseToken, planId, purchase.orderId, token)
            if (response.success) {
                manager.handleSuccessfulVerification(purchase, response, planId)
                onSuccess()
            } else {
                throw Exception("Failed to verify purchase")
            }
        } catch (e: Exception) {
            Log.e("SubscriptionManager", "Failed to verify purchase, retrying in 3s...", e)
            // Retry once after a delay
            delay(3000L)
            try {
                val planId = purchase.products.firstOrNull()
                    ?: throw Exception("No product in purchase")
                val purchaseToken = purchase.purchaseToken

                val response = ApiService.verifyPurchase(purchaseToken, planId, purchase.orderId, token)
                if (response.success) {
                    manager.handleSuccessfulVerification(purchase, response, planId)
                    onSuccess()
                } else {
                    Log.e("SubscriptionManager", "Retry also failed")
                    manager._error.value = "Failed to verify purchase"
                    onError("Failed to verify purchase")
                }
            } catch (retryException: Exception) {
                Log.e("SubscriptionManager", "Retry failed, will sync on next startup", retryException)
                manager._error.value = retryException.message
                onError(retryException.message ?: "Failed to verify purchase")
            }
        } finally {
            // Runs after success and after either failure, so the loading flag is always reset.
            manager._isLoading.value = false
        }
    }
}
