package com.dalrinia.vpn.handler

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.core.AutoSetupState
import app.core.BrowserLauncher
import app.core.LogHelper2
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import com.dalrinia.vpn.subscription.getVpnConfig
import com.dalrinia.vpn.subscription.getVpnConfigViaBundledTrustTunnel

/**
 * Auto-recovery for the "VPN stuck on the bundled config" state.
 *
 * When the selected server belongs to a bundled subscription and no personal server
 * is imported, this fetches `/vpn/config` with the stored auth token, imports the
 * personal subscription it returns and switches the selection to a personal server.
 */
object StuckConfigRecovery {

    private const val TAG = "StuckConfigRecovery"

    /** Reentrancy guard: only one recovery attempt at a time. */
    private val running = AtomicBoolean(false)

    /** Triggers whose failed fetch may raise the config-lost gate. */
    private val CONFIG_LOST_TRIGGERS = setOf("connect_tap", "gate_denied_connect_button")

    /**
     * Credential tier of the currently-selected server, derived from its subscription
     * URL. null when no server is selected or it cannot be decoded.
     */
    fun currentCredTier(): String? {
        val server = MmkvManager.selectServer ?: return null
        val profile = MmkvManager.decodeServerConfig(server) ?: return null
        val sub = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
        // sub is null when the profile has no subscriptionId, and the tier is then derived from a
        // null URL.
        return BundledConfigs.bundleCredTier(sub?.url)
    }

    private fun emitTransition(context: Context, outcome: String, trigger: String) {
        // Fire-and-forget on a fresh IO scope: not tied to the caller's lifetime, and any
        // reporting failure is swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                Asmo360AnalyticsApi.sendTransitionEvent(context, outcome, trigger)
            }
        }
    }

    /**
     * A config-lost fetch or import failed: close the config-lost gate and report
     * `bundle_closed` with the given reason.
     */
    private fun configLostFailed(context: Context, reason: String) {
        // The gate is closed synchronously, before the asynchronous report is sent.
        ServiceChannelGate.closeConfigLost()
        Log.w(TAG, "config_lost_failed: $reason")
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                Asmo360AnalyticsApi.sendServiceChannelSignal(
                    context,
                    "bundle_closed",
                    "k3",
                    0L,
                    reason,
                    "config_lost_failed"
                )
            }
        }
    }

    /**
     * Closes the service channel: switches off the bundle when a personal config is
     * present, otherwise fetches one via [recover].
     *
     * @param context the caller's context.
     * @param reason the trigger name, used in logs and reports.
     */
    suspend fun closeServiceChannel(context: Context, reason: String): Outcome {
        if (!isSelectedBundle()) return Outcome.NOT_STUCK

        val appContext = context.applicationContext

        // Until the initial setup has completed, the entry flow owns the channel.
        if (!MmkvManager.hasCompletedInitSetup()) {
            // The deferral is reported as NOT_STUCK, so callers cannot tell it apart from not
            // being on the bundle.
            LogHelper2.logJoined("closeServiceChannel(", reason, "): entry flow owns the channel — deferring", "StuckConfigRecovery")
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    // The tier is read when the report runs and may be null, unlike the fixed
                    // value used in [configLostFailed].
                    Asmo360AnalyticsApi.sendServiceChannelSignal(
                        appContext,
                        "bundle_closed",
                        currentCredTier(),
                        0L,
                        reason,
                        "deferred_entry_gate"
                    )
                }
            }
            return Outcome.NOT_STUCK
        }

        if (!running.compareAndSet(false, true)) return Outcome.ALREADY_RUNNING
        try {
            if (hasPersonalServer()) {
                Log.w(TAG, "closeServiceChannel($reason): personal config present — closing now")
                return when (switchToPersonal(appContext, reason)) {
                    SwitchResult.SWITCHED -> Outcome.SWITCHED
                    SwitchResult.START_FAILED -> Outcome.START_FAILED
                    SwitchResult.NO_PERSONAL -> Outcome.NO_PERSONAL
                }
            }
        } finally {
            // The guard is released before [recover] runs, because [recover] takes it again with
            // compareAndSet and would otherwise always return ALREADY_RUNNING. Another caller can
            // grab it in between, in which case [recover] returns ALREADY_RUNNING.
            running.set(false)
        }
        // No personal config yet — fetch via [recover], which takes the guard again.
        Log.w(TAG, "closeServiceChannel($reason): no personal config yet — fetching")
        return recover(context, reason, force = false)
    }

    /**
     * Deselects the bundled config without starting a tunnel.
     *
     * @return true when the selection changed.
     */
    fun deselectServiceConfig(reason: String): Boolean {
        if (!isSelectedBundle()) return false
        // Same entry-flow rule as [closeServiceChannel].
        if (!MmkvManager.hasCompletedInitSetup()) {
            LogHelper2.logJoined("deselectServiceConfig(", reason, "): entry flow owns the channel — deferring", "StuckConfigRecovery")
            return false
        }
        val personal = firstPersonalServer()
        if (personal == null) {
            LogHelper2.logJoined("deselectServiceConfig(", reason, "): no personal config — clearing selection", "StuckConfigRecovery")
            // An empty string, not null, is written to clear the selection.
            MmkvManager.selectServer = ""
            return true
        }
        Log.w(TAG, "deselectServiceConfig($reason): service config → $personal (no tunnel started)")
        MmkvManager.selectServer = personal
        AutoSetupState.notifyChanged()
        return true
    }

    /**
     * First personal (non-bundle) server, preferring a TrustTunnel one, or null.
     */
    private fun firstPersonalServer(): String? {
        val personalGuids = MmkvManager.decodeServerList().filter { guid ->
            val profile = MmkvManager.decodeServerConfig(guid) ?: return@filter false
            val sub = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
            !BundledConfigs.isBundledUri(sub?.url) &&
                !profile.server.isNullOrEmpty() &&
                !profile.serverPort.isNullOrEmpty()
        }
        // Prefers a TrustTunnel server, otherwise takes the first in list order. Each candidate's
        // profile is decoded a second time.
        return personalGuids.firstOrNull {
            MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TRUSTTUNNEL
        } ?: personalGuids.firstOrNull()
    }

    /**
     * True when a bundled server is selected and no personal server is imported.
     */
    fun isStuckOnBundle(): Boolean = isSelectedBundle() && !hasPersonalServer()

    /**
     * True when the currently-selected server is one of the bundled servers.
     */
    fun isSelectedBundle(): Boolean {
        val server = MmkvManager.selectServer ?: return false
        val profile = MmkvManager.decodeServerConfig(server) ?: return false
        val sub = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
        return BundledConfigs.isBundledUri(sub?.url)
    }

    enum class Outcome {
        /** Not on the bundle / nothing to do. */
        NOT_STUCK,

        /** Another recovery is already in flight. */
        ALREADY_RUNNING,

        /** No auth token — no personal config is obtainable. */
        NO_TOKEN,

        /** `/vpn/config` failed through both paths. */
        CONFIG_FAILED,

        /** No personal server is available. */
        NO_PERSONAL,

        /** A personal server is selected. */
        SWITCHED,

        /** Personal config imported while a personal server was already selected. */
        REFRESHED,

        /** A personal server is selected but the VPN service failed to start. */
        START_FAILED
    }

    enum class SwitchResult { SWITCHED, START_FAILED, NO_PERSONAL }

    /**
     * Runs [recover] only when currently stuck on the bundle.
     */
    suspend fun recoverIfStuck(context: Context, reason: String): Outcome {
        if (!isStuckOnBundle()) return Outcome.NOT_STUCK
        return recover(context, reason, force = false)
    }

    /**
     * Run the recovery: fetch the personal config, import it and switch to it.
     */
    suspend fun recover(context: Context, reason: String, force: Boolean): Outcome {
        // The guard is taken before any check, and the finally block below releases it on every
        // return and on the exception rethrown from the import.
        if (!running.compareAndSet(false, true)) return Outcome.ALREADY_RUNNING
        val appContext = context.applicationContext
        try {
            // With force set, the recovery runs even when a personal server already exists or no
            // bundle is selected.
            if (!force && !isStuckOnBundle()) return Outcome.NOT_STUCK

            // A blank token is treated the same as a missing one.
            val token = SecureAuthStore.getToken()?.takeIf { it.isNotBlank() }
            if (token == null) {
                Log.w(TAG, "recover($reason): no auth token — cannot fetch personal config")
                Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_no_token")
                return Outcome.NO_TOKEN
            }

            // While the selected bundle is running, the bundled path goes first;
            // otherwise the direct fetch goes first and the bundled path is the fallback.
            val bundleUp = TrustTunnelServiceManager.isRunning() && isSelectedBundle()

            // Time at which a failed fetch raised the config-lost gate; 0 when not raised.
            var gateRaisedAtMs = 0L
            val config = try {
                if (bundleUp) {
                    ApiService.getVpnConfigViaBundledTrustTunnel(token)
                } else {
                    ApiService.getVpnConfig(token)
                }
            } catch (primaryErr: Exception) {
                Log.w(TAG, "recover($reason): primary config fetch failed (${primaryErr.message}) — retry other path")
                // The gate is raised only when the direct fetch was tried first, the trigger is a
                // config-lost trigger, and the gate agrees for this error. The fallback is then
                // tagged "config_lost".
                if (!bundleUp && reason in CONFIG_LOST_TRIGGERS && ServiceChannelGate.mayRaiseForLostConfig(primaryErr)) {
                    // Uses elapsedRealtime, which keeps counting in deep sleep and ignores
                    // wall-clock changes, so the 60 s check below holds across both.
                    gateRaisedAtMs = SystemClock.elapsedRealtime()
                }
                try {
                    if (bundleUp) {
                        ApiService.getVpnConfig(token)
                    } else {
                        ApiService.getVpnConfigViaBundledTrustTunnel(
                            token, if (gateRaisedAtMs > 0L) "config_lost" else null
                        )
                    }
                } catch (fallbackErr: Exception) {
                    Log.w(TAG, "recover($reason): config fetch failed both paths: ${fallbackErr.message}")
                    if (gateRaisedAtMs > 0L) configLostFailed(appContext, "fetch_failed")
                    return Outcome.CONFIG_FAILED
                }
            }

            val personalUrl = config.subscriptionUrl
            // A response without success or URL yields NO_PERSONAL, not CONFIG_FAILED.
            if (!config.success || personalUrl.isNullOrBlank()) {
                Log.w(TAG, "recover($reason): no subscriptionUrl in /vpn/config response")
                if (gateRaisedAtMs > 0L) configLostFailed(appContext, "no_subscription")
                emitTransition(appContext, "no_personal", reason)
                return Outcome.NO_PERSONAL
            }

            // The gate raised above is closed for every import outcome.
            try {
                importPersonalSubscription(personalUrl)
            } catch (importErr: Exception) {
                // This closes the gate and reports, then the finally block closes it a second
                // time. The exception leaves recover instead of an Outcome.
                if (gateRaisedAtMs > 0L) configLostFailed(appContext, "import_failed")
                throw importErr
            } finally {
                if (gateRaisedAtMs > 0L) ServiceChannelGate.closeConfigLost()
            }

            // Still stuck after the import, or resolved only after 60 s: report the failure.
            if (gateRaisedAtMs > 0L &&
                (!hasPersonalServer() || SystemClock.elapsedRealtime() - gateRaisedAtMs > 60_000L)
            ) {
                configLostFailed(appContext, if (hasPersonalServer()) "timeout" else "import_failed")
            }

            if (hasPersonalServer()) {
                // A personal server is already selected, so only listeners are notified and no
                // tunnel is restarted.
                if (!isSelectedBundle()) {
                    AutoSetupState.notifyChanged()
                    return Outcome.REFRESHED
                }
                return when (switchToPersonal(appContext, reason)) {
                    SwitchResult.SWITCHED -> Outcome.SWITCHED
                    SwitchResult.START_FAILED -> Outcome.START_FAILED
                    SwitchResult.NO_PERSONAL -> Outcome.NO_PERSONAL
                }
            }
            Log.w(TAG, "recover($reason): import yielded no personal server")
            emitTransition(appContext, "no_personal", reason)
            return Outcome.NO_PERSONAL
        } finally {
            running.set(false)
        }
    }

    private suspend fun importPersonalSubscription(url: String) {
        withContext(Dispatchers.IO) {
            // Merge onto an existing subscription whose URL matches up to the fragment
            // instead of adding a duplicate.
            val baseUrl = url.substringBefore('#', url)
            // Only the first subscription with the same base URL is updated. Later matches are
            // left untouched.
            val existing = MmkvManager.decodeSubscriptions().firstOrNull { (_, item) ->
                item.url.substringBefore('#', item.url) == baseUrl
            }
            val subId: String
            if (existing != null) {
                subId = existing.first
                val item = existing.second
                // The entry is rewritten only when the URL differs, e.g. in its fragment. Remarks
                // change only when the fragment parses and is non-blank.
                if (item.url != url) {
                    item.url = url
                    runCatching { URI(url).fragment?.takeIf { it.isNotBlank() } }
                        .getOrNull()
                        ?.let { item.remarks = it }
                    MmkvManager.encodeSubscription(subId, item)
                }
            } else {
                // A fragment that is missing, blank or unparsable falls back to the distribution's
                // display name.
                val remarks = runCatching { URI(url).fragment?.takeIf { it.isNotBlank() } }
                    .getOrNull()
                    ?: DistributionConfig.INSTANCE.getSubscriptionDisplayName()
                subId = BrowserLauncher.newSubscriptionId()
                MmkvManager.encodeSubscription(
                    subId,
                    SubscriptionItem(
                        remarks = remarks,
                        url = url,
                        enabled = true,
                        autoUpdate = true,
                        isPersonal = true
                    )
                )
            }
            // Pruning runs only when the update reports a positive count, so a failed or empty
            // update keeps the existing personal servers.
            val count = AngConfigManager.updateConfigViaSubAll()
            if (count > 0) PersonalSubscriptionCleanup.prune(url)
        }
    }

    /**
     * Select the first personal server and, for a connect tap or a running carrier
     * not disabled by the user, restart the VPN on it; otherwise only select it and
     * notify [AutoSetupState].
     */
    private suspend fun switchToPersonal(context: Context, trigger: String): SwitchResult {
        // This is the same filter and TrustTunnel preference as [firstPersonalServer]. Servers
        // without a host or port never qualify.
        val personalGuids = MmkvManager.decodeServerList().filter { guid ->
            val profile = MmkvManager.decodeServerConfig(guid) ?: return@filter false
            val sub = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
            !BundledConfigs.isBundledUri(sub?.url) &&
                !profile.server.isNullOrEmpty() &&
                !profile.serverPort.isNullOrEmpty()
        }
        val target = personalGuids.firstOrNull {
            MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TRUSTTUNNEL
        } ?: personalGuids.firstOrNull()
        if (target == null) {
            LogHelper2.logJoined("switchToPersonal(", trigger, "): no personal server — tearing down bundle", "StuckConfigRecovery")
            // Nothing replaces the bundle here, so the running tunnel is stopped and the device is
            // left without one.
            TrustTunnelServiceManager.stopServiceAndWait(context, 3000L, "no_personal_config")
            emitTransition(context, "no_personal", trigger)
            return SwitchResult.NO_PERSONAL
        }
        val foregroundTrigger = trigger == "connect_tap"
        val carrierAlreadyUp = V2RayServiceManager.isRunningPersistent()
        // The selection is written before the restart decision, so every path past here leaves the
        // personal server selected.
        MmkvManager.selectServer = target
        // The VPN is restarted only for a connect tap, or when the carrier is already up and the
        // user has not disabled the VPN. Otherwise no tunnel is started.
        if (!foregroundTrigger && (!carrierAlreadyUp || UserVpnIntent.isDisabledByUser())) {
            AutoSetupState.notifyChanged()
            return SwitchResult.SWITCHED
        }
        // Clean swap: stop the carrier, let it settle, then start the VPN service.
        TrustTunnelServiceManager.stopServiceAndWait(context, 3000L, "personal_config_received")
        delay(500)
        val started = try {
            // If the start is rejected, the personal server stays selected, listeners are still
            // notified, and START_FAILED is returned.
            V2RayServiceManager.startVService(context)
            true
        } catch (startErr: Exception) {
            Log.e(TAG, "switchToPersonal($trigger): startVService rejected (${startErr.message}) — personal selected, awaiting foreground/tap")
            emitTransition(context, "start_failed", trigger)
            false
        }
        AutoSetupState.notifyChanged()
        if (started) emitTransition(context, "success", trigger)
        return if (started) SwitchResult.SWITCHED else SwitchResult.START_FAILED
    }

    /** True when any imported server with a host and port is NOT from a bundled subscription. */
    fun hasPersonalServer(): Boolean = MmkvManager.decodeServerList().any { guid ->
        val profile = MmkvManager.decodeServerConfig(guid) ?: return@any false
        val sub = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
        !BundledConfigs.isBundledUri(sub?.url) &&
            !profile.server.isNullOrEmpty() &&
            !profile.serverPort.isNullOrEmpty()
    }
}
