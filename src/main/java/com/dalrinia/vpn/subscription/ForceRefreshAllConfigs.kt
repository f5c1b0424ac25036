/*
 * Re-fetches every VPN config from its subscriptions and logs how many were updated.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import com.dalrinia.vpn.handler.AngConfigManager

/**
 * Force refresh all VPN configs
 */
fun forceRefreshAllConfigs(): Int {
    val updated = AngConfigManager.updateConfigViaSubAll()
    return Log.d("SubscriptionManager", "Auto-updated $updated VPN configs after force refresh")
}
