/*
 * Runs four refresh steps in sequence: config update from all subscriptions, a forced subscription
 * refresh, gift cards, then gift notices. A throw from any step skips the remaining steps and is
 * logged as a warning instead of propagating.
 */
package app.core

import android.content.Context
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.subscription.SubscriptionManager

class GiftCardSyncTask(val context: Context) {
    suspend fun run() {
        try {
            AngConfigManager.updateConfigViaSubAll()
            SubscriptionManager.getInstance(context).forceRefreshAll()
            GiftCardsRepository.refresh()
            GiftNoticesRepository.check(true)
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            LogHelper2.logWarning("post-activate refresh failed: ", e.message, "GiftCardSheet")
        }
    }
}
