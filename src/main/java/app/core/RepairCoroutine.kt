/*
 * Runs a connection repair on behalf of the More screen, branching on the probe result from
 * RestrictedAreaInit.runRepair. Only the TUNNEL_UP result goes on to authenticate the device,
 * fetch its subscription URL and import it, retrying the import once. When that import yields
 * servers, every other subscription is dropped. Servers not tied to bundled subscriptions are then
 * counted to pick a success or partial message. Every path ends by resetting the busy flag and the
 * RestrictedAreaInit state and hiding the repair progress, and the helpers below share MmkvManager
 * storage with this flow.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.getVpnConfig
import com.dalrinia.vpn.ui.MoreFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun repairConnection(fragment: MoreFragment) {
    try {
        val ctx = fragment.context ?: return

        // The three other outcomes show a toast and return early; their returns still pass through
        // the finally block.
        when (RestrictedAreaInit.runRepair(ctx)) {
            RepairOutcome.BACKEND_REACHABLE -> {
                SubscriptionManager.getInstance(ctx.applicationContext).forceRefreshAll()
                AnalyticsLogger.logRepairConnection("success", true)
                withContext(Dispatchers.Main) {
                    fragment.showInfo(fragment.getString(R.string.toast_repair_already_active))
                }
                return
            }
            RepairOutcome.NO_NETWORK -> {
                AnalyticsLogger.logRepairConnection("no_network", false)
                withContext(Dispatchers.Main) {
                    fragment.showInfo(fragment.getString(R.string.toast_repair_no_network))
                }
                return
            }
            RepairOutcome.FAILED -> {
                AnalyticsLogger.logRepairConnection("failed", false)
                withContext(Dispatchers.Main) {
                    fragment.showInfo(fragment.getString(R.string.toast_repair_failed))
                }
                return
            }
            RepairOutcome.TUNNEL_UP -> { /* continues with the deploy flow below */ }
        }

        // Fresh deploy flow: authenticate the device, import its subscription, then check what got loaded
        val deviceCtx = fragment.context ?: return
        // A missing device id ends the repair with no message, though the finally cleanup still
        // runs.
        val deviceId = DeviceIds.getDeviceId(deviceCtx) ?: return
        try {
            val authResult = ApiService.authDevice(deviceId)
            // A failed auth or config call skips the import but still falls through to the server
            // count below.
            if (authResult.success && authResult.token != null) {
                SubscriptionManager.getInstance(ctx.applicationContext).onAuthResponseReceived(authResult)

                val configResult = ApiService.getVpnConfig(authResult.token)
                if (configResult.success && configResult.subscriptionUrl != null) {
                    // The '#' fragment is stripped so comparisons match countSubscriptionServers,
                    // for example "sub#home" becomes "sub".
                    val newSubUrl = configResult.subscriptionUrl.substringBefore('#')
                    // This count is used only in the failure log.
                    val preImportCount = MmkvManager.decodeServerList().size

                    delay(3000L)
                    fragment.saveSubscriptionUrl(configResult.subscriptionUrl)
                    // The import is retried exactly once, after five more seconds, and the second
                    // count is final even if it is still zero.
                    var importedCount = countSubscriptionServers(newSubUrl)
                    if (importedCount == 0) {
                        Log.w("MoreFragment", "Repair: first import attempt got 0 configs, retrying after delay")
                        delay(5000L)
                        fragment.saveSubscriptionUrl(configResult.subscriptionUrl)
                        importedCount = countSubscriptionServers(newSubUrl)
                    }

                    // The size checked is what the new subscription holds, not the whole server
                    // list. When it holds nothing, old subscriptions are kept rather than wiped.
                    if (importedCount > 0) {
                        cleanStaleSubscriptions(newSubUrl)
                    } else {
                        Log.w("MoreFragment", "Repair: import failed (preImport=$preImportCount) — keeping existing cache")
                    }

                    fragment.context?.let { VpnTunnelHelper.statusCache.cacheSubscriptionStatus(it, "MoreFragment") }
                    fragment.repairTunnel(isRepair = false)
                }
            }
        } catch (e: Exception) {
            // Auth and import errors are swallowed here so the count and the user message below
            // still happen.
            Log.e("MoreFragment", "Repair: auth through tunnel failed", e)
        }

        // Count configs that do not come from bundled subscriptions
        val allSubs = MmkvManager.decodeSubscriptions()
        // Subscription ids whose URL BundledConfigs recognises as bundled.
        val bundledIds = allSubs
            .filter { BundledConfigs.isBundledUri(it.second.url) }
            .map { it.first }
            .toSet()
        // A server counts when its config has no subscription id or one outside the bundled set; a
        // guid with no decodable config also counts, since its id reads as null.
        val loadedCount = MmkvManager.decodeServerList().count { guid ->
            val subId = MmkvManager.decodeServerConfig(guid)?.subscriptionId
            subId == null || subId !in bundledIds
        }

        if (loadedCount > 0) {
            // Bundled subscriptions and their servers are removed only once at least one other
            // server exists, so the list is never emptied by this step.
            for ((subId, _) in allSubs.filter { BundledConfigs.isBundledUri(it.second.url) }) {
                MmkvManager.removeServerViaSubid(subId)
                MmkvManager.removeSubscription(subId)
            }
            AnalyticsLogger.logRepairConnection("success", true)
            withContext(Dispatchers.Main) {
                fragment.showInfo(fragment.getString(R.string.toast_repair_success))
            }
        } else {
            Log.w("MoreFragment", "Repair: VPN connected but 0 configs loaded — subscription may be invalid")
            AnalyticsLogger.logRepairConnection("partial", true)
            withContext(Dispatchers.Main) {
                fragment.showInfo(fragment.getString(R.string.toast_repair_partial))
            }
        }
    } catch (e: Exception) {
        // Any exception outside the inner try lands here and reports failure.
        Log.e("MoreFragment", "Repair connection failed", e)
        AnalyticsLogger.logRepairConnection("failed", false)
        withContext(Dispatchers.Main) {
            fragment.showInfo(fragment.getString(R.string.toast_repair_failed))
        }
    } finally {
        fragment.resetBusyFlag()
        RestrictedAreaInit.reset()
        // NonCancellable lets the progress indicator be hidden even when the calling coroutine was
        // cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            fragment.hideRepairProgress()
        }
    }
}

/** Servers of the subscriptions whose URL without its '#' fragment is [subUrl]. */
internal fun countSubscriptionServers(subUrl: String): Int {
    val subIds = MmkvManager.decodeSubscriptions().filter { it.second.url.substringBefore('#') == subUrl }.map { it.first }
    // Several subscriptions can share one stripped URL, and servers from all of them are counted;
    // a guid with no config yields null and is not counted.
    return MmkvManager.decodeServerList().count { MmkvManager.decodeServerConfig(it)?.subscriptionId in subIds }
}

/**
 * Removes each subscription whose URL without its '#' fragment differs from newSubUrl, along with
 * its servers, then writes an empty string to the cache_subscription_id setting.
 */
private fun cleanStaleSubscriptions(newSubUrl: String) {
    val allSubs = MmkvManager.decodeSubscriptions()
    for ((subId, subItem) in allSubs) {
        if (subItem.url.substringBefore('#') != newSubUrl) {
            MmkvManager.removeServerViaSubid(subId)
            MmkvManager.removeSubscription(subId)
        }
    }
    MmkvManager.encodeSettings("cache_subscription_id", "")
}
