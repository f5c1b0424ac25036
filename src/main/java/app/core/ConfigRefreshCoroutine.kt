/*
 * Runs two subscription refresh steps in order, each in its own try block, so a failure in the
 * first never skips the second; a null context fails only the second.
 */
package app.core

import android.content.Context
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.subscription.SubscriptionManager

/**
 * Refreshes all subscription configs, ignoring any failure.
 */
class ConfigRefreshCoroutine(
    private val context: Context?,
) {
    operator fun invoke() {
        try { AngConfigManager.updateConfigViaSubAll() } catch (_: Exception) {}
        try { SubscriptionManager.getInstance(context!!).forceRefreshAll() } catch (_: Exception) {}
    }
}
