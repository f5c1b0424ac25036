/*
 * Suspend bodies for the connect tab, each an extension on VpnFragment, which VpnFragmentTask
 * selects by an integer kind. Several of them check binding or connection state again after
 * suspending, because either can change while they wait.
 */
package app.core

import android.view.View
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CabinetLinksConfig
import com.dalrinia.vpn.handler.CardsRepository
import com.dalrinia.vpn.handler.ClientPublicIP
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.IPInfoResponse
import com.dalrinia.vpn.subscription.getIPInfo
import com.dalrinia.vpn.subscription.getIPInfoForServer
import kotlinx.coroutines.CoroutineScope
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.delay

private suspend fun VpnFragment.checkAppUpdate() {
    try {
        val response = ApiService.checkUpdate("android_site", 408)
        if (response.updateAvailable) {
            // A null binding means there is no view, so the result is dropped before downloadUrl
            // is stored.
            val binding = binding ?: return
            downloadUrl = response.downloadUrl

            binding.versionText.text = "v${response.latestVersion}"
            binding.tapToDownloadText.text = getString(R.string.update_tap_to_download)
            binding.tapToDownloadText.visibility = View.VISIBLE
            binding.cardUpdateBanner.visibility = View.VISIBLE
            binding.checkingBadge.visibility = View.GONE
            binding.checkUpdateButton.visibility = View.GONE
            response.latestVersion?.let { version ->
                if (UpdateBanner.shownVersions.add(version)) {
                    Asmo360AnalyticsApi.reportCritical("update_banner_shown", extra = mapOf("latestVersion" to version))
                }
            }
            startBrandGlow()
        }
    } catch (e: Exception) {
        LogHelper2.warn("Update check failed: ", e.message, "VpnFragment")
    }
}

// Named apart from VpnFragment.awaitVpnConnection (the member, which runs this with a timeout).
private suspend fun VpnFragment.awaitConnected() {
    // Polls every 300 ms with no limit of its own and returns only when the state is exactly
    // "connected".
    while (viewModel.connectionState.value != "connected") {
        kotlinx.coroutines.delay(300L)
    }
}

private suspend fun VpnFragment.loadIpInfo() {
    var ipInfo: IPInfoResponse? = try { ApiService.getIPInfo() } catch (e: Exception) { null }
    // Falls back to a lookup by ClientPublicIP.ip when the first result is missing or lacks
    // coordinates. For example, if lat is set but lon is null, the second lookup runs. If that
    // lookup throws or returns null, the elvis operator keeps the partial first result.
    if (ipInfo?.lat == null || ipInfo.lon == null) {
        val serverIp = ClientPublicIP.ip
        if (!serverIp.isNullOrEmpty()) {
            ipInfo = (try { ApiService.getIPInfoForServer(serverIp) } catch (e: Exception) { null }) ?: ipInfo
        }
    }
    ipInfo?.let { info ->
        // Posted: this runs on the IO dispatcher (refreshSubscription).
        viewModel.extraLive.postValue(mapOf(
            "ip" to info.ip,
            "location" to info.location,
            "lat" to info.lat,
            "lon" to info.lon,
            "city" to info.city,
            "country" to info.country,
            "query" to info.ip,
        ))
        // stopped is set only when some result was posted; if both lookups fail, it is left
        // unchanged.
        viewModel.stopped = true
    }
}

private suspend fun VpnFragment.observeSubscriptionState() {
    // Suspends until cancelled, and returns at once when there is no subscription manager.
    subscriptionManager?.subscriptionState?.collect { state ->
        renderSubscriptionState(state)
    }
}

private suspend fun VpnFragment.observeAllSubscriptions() {
    // The emitted value is ignored, and each emission triggers a full re-render.
    subscriptionManager?.allSubscriptions?.collect {
        renderSubscriptionState()
    }
}

private suspend fun VpnFragment.runCabinetLinksLoop() {
    while (true) {
        if (CabinetLinksConfig.refresh()) {
            updateCabinetLinks()
        }
        // Waits 2 × 60 × 1000 = 120000 ms between refreshes, and the loop ends only through
        // cancellation.
        delay(2 * 60 * 1000L)
    }
}

private suspend fun VpnFragment.refreshCards() {
    // Binding is checked after refresh returns because the view may be gone by then.
    if (CardsRepository.refresh() != null && binding != null) {
        updateUpsellCarousel()
    }
}

private suspend fun VpnFragment.refreshAfterDelay() {
    delay(5000)
    // Checking after the 5 s wait means a connection dropped during the pause skips the refresh.
    if (viewModel.connectionState.value == "connected" && binding != null) {
        refreshServerLocation(force = false)
    }
}

private suspend fun VpnFragment.observeSubscriptionChanges() {
    subscriptionManager?.subscriptionChanged?.collect {
        renderSubscriptionState()
        if (viewModel.connectionState.value == "connected") {
            // The wait runs inside the collect block, so the next change is handled only after it
            // finishes.
            refreshAfterDelay()
        }
    }
}

/** The versions whose update banner was already reported in this process. */
private object UpdateBanner {
    val shownVersions = HashSet<String>()
}

/** The connect tab's coroutines; [kind] picks the body (0 update check, 1 wait for the VPN, 2 IP info, 3/4/8 subscription watches, 5 cabinet links, 6 cards, 7 delayed location refresh). */
class VpnFragmentTask(private val fragment: VpnFragment, continuation: Any?, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any kind outside 0 to 7 goes to the subscription-change watcher.
        when (kind) {
            0 -> fragment.checkAppUpdate()
            1 -> fragment.awaitConnected()
            2 -> fragment.loadIpInfo()
            3 -> fragment.observeSubscriptionState()
            4 -> fragment.observeAllSubscriptions()
            5 -> fragment.runCabinetLinksLoop()
            6 -> fragment.refreshCards()
            7 -> fragment.refreshAfterDelay()
            else -> fragment.observeSubscriptionChanges()
        }
    }
}
