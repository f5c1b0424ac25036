/*
 * Collects the SubscriptionManager's subscriptionChanged flow for the home fragment, passing each
 * value to a SubscriptionAckJob; collectLatest cancels a handler still running when a newer value
 * arrives.
 */
package app.core

import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.HomeFragment
import kotlinx.coroutines.flow.collectLatest

class SubscriptionObserverTask(homeFragment: HomeFragment) {
    val mFragment : HomeFragment = homeFragment

    suspend fun run() {
        SubscriptionManager.getInstance(mFragment.requireContext())
                .subscriptionChanged
                .collectLatest(SubscriptionAckJob(mFragment))
    }
}
