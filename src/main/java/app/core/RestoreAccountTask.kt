/*
 * Restores an account's VPN setup in one coroutine: the device authenticates by its Android ID
 * through the bundled proxy, the token is stored, a subscription URL is fetched and saved through
 * the fragment, and a user TrustTunnel profile must then exist before the tunnel is repaired and
 * the running service is stopped. SuspendTask then takes over on the main thread. Each early exit
 * or exception leaves text in failureMessage. The finally block always resets the forced proxy
 * flag and fragment.busy, and shows that text in a dialog.
 */
package app.core

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.site.R
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.EntryRace
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.getVpnConfigViaBundledTrustTunnel
import com.dalrinia.vpn.ui.MoreFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.Continuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Implementing the suspend function type lets an instance be passed directly as a coroutine block;
 * invoke only delegates to restoreAccountData.
 */
internal class RestoreAccountTask(
    internal val context: Context,
    internal val fragment: MoreFragment,
) : suspend (CoroutineScope) -> Unit {
    /** The menu launches it as a coroutine block: (context, fragment, no continuation). */
    constructor(context: Context, fragment: MoreFragment, continuation: Continuation<*>?) : this(context, fragment)

    override suspend fun invoke(scope: CoroutineScope) = restoreAccountData()

    suspend fun restoreAccountData() {
        // Null means success. Every early return sets it first, and because return inside try
        // still runs finally, the dialog sees it.
        var failureMessage: String? = null
        try {
            val ctx = context
            // This return leaves restoreAccountData itself, not just the run block, so the finally
            // block still reports the message.
            val androidId = DeviceIds.androidId(ctx) ?: run {
                failureMessage = "invalid ANDROID_ID, cannot restore"
                return
            }

            // ── auth через bundled TrustTunnel ───────────────────────────────────
            // Force-enable bundled-proxy routing for the auth+getVpnConfig calls.
            ApiService.forceBundledProxy = true
            android.util.Log.w("MoreFragment", "restoreAccountData: authDevice via bundled TT proxy")
            val auth = ApiService.authDeviceViaBundledTrustTunnel(androidId)
            if (!auth.success || auth.token == null) {
                failureMessage = "auth success=false or token=null"
                return
            }
            // The token is stored before getVpnConfig is called, so it stays saved even if a later
            // step fails.
            SubscriptionManager.getInstance(fragment.requireContext().applicationContext)
                .onAuthResponseReceived(auth)

            android.util.Log.w("MoreFragment", "restoreAccountData: saved token for userId=${auth.user?.id}")

            // ── getVpnConfig через bundled TrustTunnel ───────────────────────────
            val getVpnConfig = ApiService.getVpnConfigViaBundledTrustTunnel(auth.token)
            if (!getVpnConfig.success || getVpnConfig.subscriptionUrl == null) {
                failureMessage = "getVpnConfig success=false or subscriptionUrl=null"
                return
            }

            android.util.Log.w(
                "MoreFragment",
                "restoreAccountData: subscriptionUrl=${redact(getVpnConfig.subscriptionUrl)}",
            )
            fragment.saveSubscriptionUrl(getVpnConfig.subscriptionUrl)

            // A user profile is a TrustTunnel server whose subscription is not a bundled one.
            val subscriptions = MmkvManager.decodeSubscriptions()
            // A profile counts only if it is TRUSTTUNNEL, has a subscriptionId, and that id maps
            // to a subscription whose URL is not bundled. A profile under a bundled subscription,
            // or with no subscription, gives false. any stops at the first match.
            val addedUwg = MmkvManager.decodeServerList().any { guid ->
                val profile = MmkvManager.decodeServerConfig(guid)
                if (profile == null || profile.configType != EConfigType.TRUSTTUNNEL) return@any false
                val subscriptionId = profile.subscriptionId ?: return@any false
                // Subscriptions are pairs of id and subscription, matched on the id.
                val subscription = subscriptions.firstOrNull { it.first == subscriptionId }?.second
                subscription != null && !BundledConfigs.isBundledUri(subscription.url)
            }
            android.util.Log.w("MoreFragment", "restoreAccountData: hasUserTrustTunnel=$addedUwg")
            if (!addedUwg) {
                failureMessage = "Subscription import produced no user profile. Try again."
                return
            }

            // This is reached only once a user profile is confirmed, so the repair never runs
            // against bundled-only profiles.
            fragment.repairTunnel(isRepair = false)

            EntryRace.beforeLeavingServiceChannel(context)
            // Failures while stopping the service are ignored.
            try {
                TrustTunnelServiceManager.stopServiceAndWait(ctx, timeoutMs = 3_000L, source = "personal_config_received")
            } catch (e: Exception) {
            }
            kotlinx.coroutines.delay(500)

            // The hand-off runs on the main thread and only after the stop attempt and the 500 ms
            // pause.
            withContext(Dispatchers.Main) { SuspendTask(context, fragment, null, 7).invoke(null) }
        } catch (e: Exception) {
            android.util.Log.e("MoreFragment", "restoreAccountData: failed", e)
            // The message walks the cause chain until a null cause. A RuntimeException wrapping an
            // IOException gives "RuntimeException: a" then "← caused by IOException: b" on the
            // next line.
            failureMessage = generateSequence<Throwable>(e) { it.cause }
                .joinToString("\n   \u2190 caused by ") { "${it.javaClass.simpleName}: ${it.message}" }
        } finally {
            // Bundled-proxy was force-enabled for the auth+getVpnConfig calls.
            ApiService.forceBundledProxy = false
            fragment.busy = false
            val finalMessage = failureMessage
            // NonCancellable lets the dialog still be shown when the restore coroutine was
            // cancelled, since finally also runs on cancellation.
            withContext(NonCancellable + Dispatchers.Main) {
                val ctx = context
                if (finalMessage != null) {
                    showError(finalMessage, ctx)
                }
            }
        }
    }
}

/** The subscription URL for the log: scheme and host only, the path (which holds the token) is cut. */
private fun redact(url: String): String = url.substringBefore("://", "") + "://" + url.substringAfter("://").substringBefore('/') + "/…"

/** Shows why the restore failed; the text can be copied for support. */
private fun showError(message: String, context: Context) {
    // The positive button passes the message on to DialogClickHandler. The negative button has no
    // listener and only closes the dialog.
    AlertDialog.Builder(context)
        .setTitle(R.string.restore_failed)
        .setMessage(message)
        .setPositiveButton(android.R.string.copy, DialogClickHandler(context, 2, message))
        .setNegativeButton(android.R.string.ok, null)
        .show()
}
