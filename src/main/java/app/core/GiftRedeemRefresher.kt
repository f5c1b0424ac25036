/*
 * After a redeem, refreshes configs through subscriptions, then subscription state, gift cards and
 * gift notices, in that order. The first exception skips the remaining steps and is only logged as
 * a warning.
 */
package app.core

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.subscription.SubscriptionManager

internal suspend fun refreshGiftRedeemState(context: Context) {
    try {
        AngConfigManager.updateConfigViaSubAll()
        SubscriptionManager.getInstance(context).forceRefreshAll()
        GiftCardsRepository.refresh()
        GiftNoticesRepository.check(force = true)
    } catch (e: Exception) {
        Log.w("GiftRedeemSheet", "post-redeem refresh failed: ${e.message}")
    }
}
