/*
 * Runs a startup reconciliation as an extension on SubscriptionManager. It reads purchases from
 * BillingManager, then posts each one to ApiService.verifyPurchase with the session token on the
 * IO dispatcher. An accepted purchase may switch the account on the main thread, and the code then
 * acknowledges it. Two flags set in the loop decide the follow-up: whether the change flag is
 * raised, and whether status reloads and the VPN config update run.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import com.android.billingclient.api.Purchase
import com.dalrinia.vpn.handler.AngConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries the Google Play purchases, verifies each one with the backend,
 * acknowledges the accepted ones and refreshes the subscription state
 * if anything was synced.
 */
suspend fun SubscriptionManager.syncPurchasesOnStartupFlow(billing: BillingManager, token: String) {
    try {
        val unknownPurchases = billing.queryPurchasesSuspend() as List<com.android.billingclient.api.Purchase>
        // With no purchases there is nothing to verify, so the change flag stays untouched.
        if (unknownPurchases.isEmpty()) return

        var anySynced = false
        // Set only when a merge switched accounts; it suppresses the reloads below.
        var didApplyAuthSuccess = false

        withContext(Dispatchers.IO) {
            for (purchase: Purchase in unknownPurchases) {
                // Only the first product id is sent, and purchases with no products are skipped
                // without a log entry.
                val productId = purchase.products.firstOrNull() ?: continue
                if (purchase.isAcknowledged) {
                    // Acknowledged purchases are verified as well
                }
                try {
                    val resp = ApiService.verifyPurchase(purchase.purchaseToken, productId, purchase.orderId, token)
                    if (resp.success) {
                        // If backend accepted, acknowledge it
                        val newToken = resp.newToken
                        // A merge without a new token still counts as accepted and is
                        // acknowledged, but keeps the current account.
                        if (resp.merged == true && newToken != null) {
                            val mergedIntoUserId = resp.mergedIntoUserId
                            // Switch to surviving account
                            withContext(Dispatchers.Main) {
                                applyAuthSuccess(
                                    token = newToken,
                                    userId = resp.user?.id,
                                    email = resp.user?.email,
                                    name = resp.user?.name,
                                    avatar = resp.user?.avatar
                                )
                            }
                            didApplyAuthSuccess = true
                        }
                        // Already acknowledged purchases are not acknowledged again, but they
                        // still set anySynced.
                        if (!purchase.isAcknowledged) {
                            billing.acknowledgePurchase(purchase)
                        }
                        anySynced = true
                    }
                } catch (e: Exception) {
                    // A failing purchase is logged and skipped without setting anySynced, and the
                    // loop continues.
                    Log.e("SubscriptionManager", "Failed to sync purchase $productId: ${e.message}")
                }
            }
        }

        if (anySynced) {
            _subscriptionChanged.value = true
            if (!didApplyAuthSuccess) {
                loadSubscriptionStatus()
                loadAllSubscriptions()
                withContext(Dispatchers.IO) {
                    try {
                        // A failed config update is only logged, so the change flag is still set
                        // afterwards.
                        val count = AngConfigManager.updateConfigViaSubAll()
                        Log.d("SubscriptionManager", "Auto-updated $count VPN configs after purchase sync")
                    } catch (e: Exception) {
                        Log.e("SubscriptionManager", "Failed to auto-update VPN configs after sync", e)
                    }
                }
            }
            _subscriptionChanged.value = true
        }
    } catch (e: Exception) {
        // This catches query failures and errors from the reloads; nothing is rethrown to the
        // caller.
        Log.e("SubscriptionManager", "Purchase sync failed: ${e.message}")
    }
}
