/*
 * Runs the home screen's background jobs as suspend functions that take the HomeFragment.
 * HomeRefreshCoroutine is a suspend function object, and its kind picks which job runs. The two
 * version collectors and the status poll have no exit of their own, so they end only when their
 * job is cancelled. Most steps check binding, an adapter or isAdded before touching views, because
 * the fragment's view can be gone by the time a delay or refresh finishes.
 */
package app.core

import android.view.View
import com.dalrinia.vpn.handler.CardsRepository
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.HomeFragment
import com.dalrinia.vpn.subscription.forceRefreshAllConfigs
import kotlinx.coroutines.CoroutineScope

/** The home screen's background jobs; [kind] picks which of the functions below runs. */
class HomeRefreshCoroutine(val fragment: HomeFragment, continuation: Any?, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For example, kind 3 waits one second and then starts the service, while kind 0, 7 or any
        // other value outside 1 to 6 starts the poll loop.
        when (kind) {
            1 -> refreshCards(fragment)
            2 -> rebuildConfigListDelayed(fragment)
            3 -> startServiceDelayed(fragment)
            4 -> observeGiftCards(fragment)
            5 -> observeCards(fragment)
            6 -> refreshConfigs(fragment)
            else -> pollSubscriptionStatus(fragment)
        }
    }
}

internal suspend fun onConfigsImported(fragment: HomeFragment, count: Int) {
    fragment.viewModel.reloadServerList()
    // The !! throws if the fragment's view has already been destroyed.
    fragment.binding!!.layoutProgressBar.visibility = View.GONE
    if (count > 0) {
        ToastHelper.show(fragment.requireContext(), fragment.getString(R.string.title_import_config_count, count))
        fragment.refreshSubscriptionStatus()
    } else {
        ToastHelper.show(fragment.requireContext(), R.string.invalid_config_format)
    }
}

internal suspend fun refreshCards(fragment: HomeFragment) {
    // Carousels are redrawn only when refresh returns non-null and the view still exists.
    CardsRepository.refresh()?.let {
        if (fragment.binding != null) {
            fragment.updateCarousels()
        }
    }
}

internal suspend fun rebuildConfigListDelayed(fragment: HomeFragment) {
    kotlinx.coroutines.delay(100)
    fragment.rebuildConfigList()
}

internal suspend fun startServiceDelayed(fragment: HomeFragment) {
    kotlinx.coroutines.delay(1000)
    fragment.context?.let { V2RayServiceManager.startVService(it) }
}

internal suspend fun observeGiftCards(fragment: HomeFragment) {
    // Each emission triggers a redraw once the alerts adapter exists; collect returns only if the
    // flow completes.
    GiftCardsRepository.version.collect {
        if (fragment.alertsRailAdapter != null) {
            fragment.updateCarousels()
        }
    }
}

internal suspend fun observeCards(fragment: HomeFragment) {
    CardsRepository.version.collect {
        if (fragment.linksRailAdapter != null) {
            fragment.updateCarousels()
        }
    }
}

internal suspend fun refreshConfigs(fragment: HomeFragment) {
    fragment.binding!!.layoutProgressBar.visibility = View.VISIBLE
    try {
        // The refresh runs on IO, and its returned value is shown in the toast below.
        val taken = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            forceRefreshAllConfigs()
        }
        fragment.viewModel.reloadServerList()
        fragment.refreshSubscriptionStatus()
        fragment.rebuildConfigList()
        ToastHelper.show(fragment.requireContext(), "Updated $taken configs")
    } catch (e: Exception) {
        // A failure is only logged, so the user gets no toast.
        android.util.Log.e("HomeFragment", "Config refresh failed", e)
    } finally {
        // Safe calls are used here, unlike the !! above, because the view may have been destroyed
        // while the refresh ran.
        fragment.binding?.layoutProgressBar?.visibility = View.GONE
    }
}

internal suspend fun pollSubscriptionStatus(fragment: HomeFragment) {
    while (true) {
        // The wait comes first, so the first status refresh happens one full interval after start.
        kotlinx.coroutines.delay(fragment.refreshIntervalMs)
        if (fragment.binding != null && fragment.isAdded) {
            fragment.refreshSubscriptionStatus()
        }
    }
}
