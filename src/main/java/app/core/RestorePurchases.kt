package app.core

import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.MoreFragment

/**
 * Delegates purchase restoration to the subscription manager for this fragment's context.
 */
internal suspend fun MoreFragment.restorePurchases() = SubscriptionManager.getInstance(requireContext()).restorePurchases()
