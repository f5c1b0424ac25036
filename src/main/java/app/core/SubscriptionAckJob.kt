/*
 * On success, acknowledges the subscription change, refreshes the fragment's status, runs a config
 * refresh on the IO dispatcher, then reloads servers and rebuilds configs, in that order; failure
 * does nothing.
 */
package app.core

import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionAckJob(
    private val fragment: HomeFragment
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(ok: Boolean) {
        if (ok) {
            SubscriptionManager.getInstance(fragment.requireContext()).acknowledgeSubscriptionChange()
            fragment.refreshSubscriptionStatus()

            // Suspends until the refresh finishes, so the reload sees its result.
            withContext(Dispatchers.IO, ConfigRefreshJob(2))

            fragment.viewModel.reloadServerList()
            fragment.rebuildConfigList()
        }
    }
}
