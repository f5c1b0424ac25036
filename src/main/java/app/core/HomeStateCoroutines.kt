package app.core

import android.util.Log
import android.widget.TextView
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.HomeFragment
import com.dalrinia.vpn.ui.VpnLocationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the cached VPN location on the home indicators. */
class LocationRefreshCoroutine(val fragment: HomeFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) { VpnLocationStore.loadFromCache() }
        val b = fragment.binding ?: return
        val labels = VpnLocationActivity.labels(fragment.requireContext())
        (b.layoutConnectIndicators.tvLocationLabel as TextView).text = labels.locationLabel
        (b.layoutConnectIndicators.tvIpLabel as TextView).text = labels.ipLabel
    }
}

/** Reloads the stale VPN locations with [authToken], then the server cards. */
class AuthTokenCoroutine(val authToken: String, val fragment: HomeFragment, continuation: Any?, mask: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (VpnLocationStore.loadLocations(authToken) && fragment.binding != null) fragment.rebuildConfigList()
    }
}

/** Rebuilds the server cards and the limit banner on every subscription state. */
class SubscriptionStateCoroutine(val fragment: HomeFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SubscriptionManager.getInstance(fragment.requireContext()).subscriptionState.collect {
            if (fragment.binding != null) {
                fragment.rebuildConfigList()
                fragment.updateLimitBanner()
            }
        }
    }
}

/** On a daily limit reset drops the exhausted flag and reloads the status. */
class LimitResetCoroutine(val fragment: HomeFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SubscriptionManager.getInstance(fragment.requireContext()).limitResetPulse.collect {
            MmkvManager.clearLimitExhaustedCache()
            if (fragment.binding != null) {
                fragment.updateLimitBanner()
                fragment.refreshSubscriptionStatus()
            }
        }
    }
}

/** Loads the detailed status with [authToken] and shows it; always clears the in-flight flag. */
class StatusRefreshCoroutine(continuation: Any?, val fragment: HomeFragment, val authToken: String?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val token = authToken ?: return
            val status = ApiService.getDetailedStatus(token)
            MmkvManager.encodeSubscriptionStatus(status)
            withContext(Dispatchers.Main) {
                fragment.subscriptionStatus = status
                fragment.viewModel.detailedStatusLive.value = status
                if (fragment.binding != null) {
                    fragment.rebuildConfigList()
                    fragment.updateLimitBanner()
                    fragment.updateLimitVisibility()
                }
            }
        } catch (e: Exception) {
            Log.w("HomeFragment", "status refresh failed: ${e.message}")
        } finally {
            HomeFragment.refreshInFlight.set(false)
        }
    }
}
