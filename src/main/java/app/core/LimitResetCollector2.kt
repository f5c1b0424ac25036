package app.core

import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.HomeFragment

/**
 * Collects the subscription's limit-reset pulse for [fragment]; the collection never completes.
 */
internal class LimitResetCollector2(private val fragment: HomeFragment) {
    /**
     * Nothing is the return type because collecting the pulse never returns normally. It ends only
     * through cancellation or an exception.
     */
    suspend operator fun invoke(): Nothing {
        val pulseState = PulseState(0)
        // This throws if the fragment is not attached to a context.
        val context = fragment.requireContext()
        SubscriptionManager.getInstance(context).limitResetPulse
            .collect(LimitResetPulseCollector(pulseState, 2, fragment))
    }
}
