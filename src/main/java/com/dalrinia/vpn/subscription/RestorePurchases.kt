/*
 * Restores store purchases by checking each one with the backend under the given token,
 * acknowledging each purchase the backend accepts, and then refreshing subscription state. Errors
 * on a single purchase are logged and that purchase is skipped, so the loop goes on. Any other
 * failure returns false. The result is true only if at least one purchase was acknowledged. Merged
 * responses apply the new auth on the main thread before the final reload.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import com.dalrinia.vpn.handler.AngConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SubscriptionManager.restorePurchasesFlow(billing: BillingManager, token: String): Boolean {
        return try {
            val purchases = billing.queryPurchasesSuspend() as List<com.android.billingclient.api.Purchase>
            var acknowledgedAny = false
            var mergedAny = false

            for (purchase in purchases) {
                try {
                    // Only the first product ID is sent. A purchase with no products is skipped
                    // and never acknowledged.
                    val productId = purchase.products.firstOrNull() ?: continue
                    val response = ApiService.verifyPurchase(
                        purchase.purchaseToken,
                        productId,
                        purchase.orderId,
                        token
                    )
                    // A purchase the backend rejects is neither acknowledged nor counted.
                    if (!response.success) continue

                    if (response.merged == true && response.newToken != null) {
                        // The backend handed this purchase over to another account and issued a replacement token.
                        withContext(Dispatchers.Main) {
                            applyRestoredAuth(response)
                        }
                        mergedAny = true
                    }

                    // An exception here is caught below, so that purchase leaves acknowledgedAny
                    // unchanged.
                    billing.acknowledgePurchase(purchase)
                    acknowledgedAny = true
                } catch (e: Exception) {
                    Log.e("SubscriptionManager", "Failed to verify purchase: ${e.message}")
                }
            }

            // An empty purchase list, or one with no accepted purchase, changes nothing and
            // returns false.
            if (acknowledgedAny) {
                _subscriptionChanged.value = true
                // After a merge the VPN config update is skipped.
                if (mergedAny) {
                    withContext(Dispatchers.Main) { reloadSubscriptionsAndNotify() }
                } else {
                    try {
                        AngConfigManager.updateConfigViaSubAll()
                    } catch (e: Exception) {
                        // A config update failure is only logged; the reload still runs and the
                        // result stays true.
                        Log.e("SubscriptionManager", "Failed to auto-update VPN configs after restore", e)
                    }
                    withContext(Dispatchers.Main) { reloadSubscriptionsAndNotify() }
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("SubscriptionManager", "Failed to restore purchases", e)
            false
        }
}
