/*
 * Clears the limit-exhausted cache on every limit-reset pulse and, while the fragment still has a
 * view binding, redraws the limit banner and reloads subscription status.
 */
package app.core

import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.HomeFragment

/**
 * Collects the subscription's limit-reset pulse for [fragment]; the collection never completes.
 */
internal class LimitResetCollector2(private val fragment: HomeFragment) {
    suspend operator fun invoke(): Nothing {
        // requireContext throws if the fragment is not attached when collection starts.
        val context = fragment.requireContext()
        SubscriptionManager.getInstance(context).limitResetPulse
            .collect {
                MmkvManager.clearLimitExhaustedCache()
                if (fragment.binding != null) {
                    fragment.updateLimitBanner()
                    fragment.refreshSubscriptionStatus()
                }
            }
    }
}
