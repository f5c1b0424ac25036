/*
 * Turns the VPN service's status broadcasts into the connection state the UI observes, and starts
 * connect attempts. A receiver is registered on the main thread once the object is built. It reads
 * an integer "key" from each broadcast and updates vpnActive, connectionState and failoverActive,
 * starting or stopping status polling, limit bookkeeping, session tracking and analytics.
 * connect() sets the state to "connecting", arms a timeout bound to ConnectSeries' 45 s window,
 * and runs connectStart in a companion-level scope tagged with a generation number, so only the
 * newest attempt settles. Limit state is shared through MmkvManager caches and
 * SubscriptionManager, and the companion's instance points at the live view model.
 */
package com.dalrinia.vpn.viewmodel

import app.core.AnalyticsLogger
import app.core.AutoSetupState
import app.core.ForegroundServiceHelper
import app.core.connectStart
import app.core.toast
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalrinia.transport.dto.ServersCache
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.AutoFailoverManager
import com.dalrinia.vpn.handler.BundleSessionTracker
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.ConnectNotice
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.DeadLocationPrefs
import com.dalrinia.vpn.handler.ForeignVpn
import com.dalrinia.vpn.handler.ForeignVpnNoticeHost
import com.dalrinia.vpn.handler.LimitStatePoller
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.SilentTunnelManager
import com.dalrinia.vpn.handler.SpeedtestManager
import com.dalrinia.vpn.handler.StuckConfigRecovery
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.handler.VpnSessionTracker
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ConfigOwnerSubscriptionResponse
import com.dalrinia.vpn.subscription.DetailedStatusResponse
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.saveBypassSettings
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import com.dalrinia.vpn.ui.common.SystemMessageDialog
import com.google.firebase.analytics.ktx.logEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    init {
        // The most recently constructed view model becomes the shared instance; onCleared sets it
        // back to null.
        instance = this
        // Posted rather than called directly because this init block runs before the property
        // initializers below it, so mMsgReceiver and the LiveData fields do not exist yet. Posting
        // also keeps the LiveData writes in registerStatusReceiver on the main thread.
        Handler(Looper.getMainLooper()).post { registerStatusReceiver() }
    }

    /**
     * Read once at construction; reloadServerList replaces it with a fresh decode.
     */
    @JvmField var serverList = MmkvManager.decodeServerList()
    /**
     * Read once. When it is not empty, reloadServerList keeps only profiles whose subscriptionId
     * equals it.
     */
    val subscriptionId: String = MmkvManager.decodeSettingsString("cache_subscription_id", "") ?: ""
    val keywordFilter = ""
    /**
     * Rebuilt under synchronized(this) by reloadServerList; getPosition looks up guids in it, so
     * positions refer to the filtered list.
     */
    @JvmField val servers = ArrayList<ServersCache>()
    /**
     * Stays null until registerStatusReceiver sets it to false; the broadcast branches then keep
     * it in step with the service.
     */
    val vpnActive: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val failoverActive: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    /**
     * Holds one of "connecting", "verifying", "connected" or "disconnected"; the receiver,
     * connect, the timeout job and status polling all write it.
     */
    val connectionState: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    /**
     * Holds -1 after a full reload, or a single row's position after a delay result arrives.
     */
    val serverListLive: MutableLiveData<Int> by lazy { MutableLiveData<Int>() }
    val serverRemarksLive: MutableLiveData<String?> by lazy { MutableLiveData<String?>() }
    /**
     * Exposed as a Lazy so that Java code and tcpingTestScope share one IO scope, which is created
     * on first use.
     */
    @JvmField val lazyScope = lazy { CoroutineScope(Dispatchers.IO) }
    private val tcpingTestScope by lazyScope
    /** Set while the failover switches the endpoint; see AutoFailoverManager. */
    val isSwitchingServer = MutableLiveData<Boolean>()
    /** True in ByeDpi mode, where connection-state changes leave the map alone. */
    val isByeDpi = MutableLiveData<Boolean>()
    /** The last IP lookup of the device. */
    val initLive = MutableLiveData<com.dalrinia.vpn.subscription.IPInfoResponse>()
    /** When the current connected session began (0 before the first one). */
    @Volatile var sessionStartMillis = 0L

    /**
     * Used as the disconnect reason in the key-41 branch unless failover is active, and set back
     * to "manual" right after each use.
     */
    @Volatile private var lastConnectFailureKind: String = "manual"
    /**
     * Typed Any; the readers here only use it when it holds a DetailedStatusResponse.
     */
    @JvmField val serverStatusLive = MutableLiveData<Any>()
    val allServerStatusLive = MutableLiveData<Any>()
    val locationLive = MutableLiveData<Map<String, Any?>>()
    /** The user's own location from the IP lookup; [stopped] once it has been published. */
    @JvmField val extraLive = MutableLiveData<Map<String, Any?>>()
    var stopped = false
    /**
     * Keeps insertion order and is seeded from the persisted owner cache when the view model is
     * built.
     */
    @JvmField val configOwnerCache =
        LinkedHashMap<String, ConfigOwnerSubscriptionResponse>().apply {
            MmkvManager.decodeConfigOwnerCache()?.let { putAll(it) }
        }
    @JvmField val configOwnersLive = MutableLiveData<Any>()
    val subscriptionStatusLive = MutableLiveData<Any>()
    val locationsOverviewLive = MutableLiveData<Any>()
    @JvmField val detailedStatusLive = MutableLiveData<DetailedStatusResponse>()
    /** The statistics screen redraws when the detailed status changes. */
    @JvmField val noticeLive = detailedStatusLive
    @JvmField val usageStats = MutableLiveData<com.dalrinia.vpn.subscription.UsageStatsResponse>()
    @JvmField val showLimitSpeedNotice = MutableLiveData<Boolean>()
    /**
     * Pause between two status fetches in startServerStatusPolling, including after a failed
     * fetch.
     */
    private val statusPollIntervalMs = 60_000L
    val remoteErrorLive = MutableLiveData<Any>()

    private var limitPollJob: Job? = null
    private var cooldownBypassed: Boolean = false
    @JvmField var autoReconnectJob: Job? = null
    /** Background reconnect attempts, as reported to ConnectOutcomeTracker. */
    @JvmField var retryCount = 0

    /**
     * Written by connect. handleNoNetwork skips the no-internet toast when the latest connect was
     * automatic.
     */
    @Volatile private var autoConnectTriggered = false
    private var connectAttempts: Int = 0
    /**
     * Ensures that repeated key-11 broadcasts while connected start background polling only once.
     * The completion handler of that background job clears it.
     */
    @JvmField var continueNotified = false

    /**
     * Stamped on every broadcast, including one with a null intent, before any other check.
     */
    @Volatile var lastStatusBroadcastTs: Long = 0L
    private var connectionPollJob: Job? = null
    private var verificationLoopJob: Job? = null
    @JvmField var timeoutJob: Job? = null
    @JvmField var connectJob: Job? = null
    @JvmField var disconnectJob: Job? = null
    @JvmField var timerJob: Job? = null
    @JvmField var statsJob: Job? = null
    val isConnected = MutableLiveData<Boolean>()
    val isConnecting = MutableLiveData<Boolean>()
    /** Shows the limit card on the home screen. */
    val limitVisibility = MutableLiveData<Boolean>()
    /** Whether a subscription without protection exists; set with each list reload. */
    val hasUnprotectedSubscription = MutableLiveData<Boolean>()
    private var statusPollJob: Job? = null
    private var consecutiveVerifyAttempts: Int = 0
    /**
     * Start of the 60 s window in which key-11 broadcasts leave the state alone after a
     * third-party connect.
     */
    private var thirdPartyConnectedAt = 0L
    private var tunnelConnectjob: Job? = null

    /**
     * When set, the next start-success broadcast is undone by stopping the service. Both connect
     * and that broadcast clear it.
     */
    @Volatile var cancelRequested = false
    private var waitingForNet = false

    /** Set while a reconnect is pending; the guest sign-in waits for it. */
    @Volatile var reconnectPending = false

    private val mMsgReceiver =
        object : BroadcastReceiver() {
            // Registered without a handler, so it runs on the main thread; that is why it writes
            // LiveData through .value.
            override fun onReceive(ctx: Context?, intent: Intent?) {
                lastStatusBroadcastTs = System.currentTimeMillis()
                if (intent == null) return
                // A missing "key" extra reads as 0, and like every other unlisted key it is
                // ignored.
                when (intent.getIntExtra("key", 0)) {
                    11 -> {
                        vpnActive.value = true
                        // A third-party tunnel counts as connected at once and opens the grace
                        // window.
                        if (intent.getStringExtra("content") == "third_party") {
                            connectionState.value = "connected"
                            thirdPartyConnectedAt = System.currentTimeMillis()
                            return
                        }
                        val now = System.currentTimeMillis()
                        // Example: a third-party connect at t, then a key-11 broadcast at t+30 s
                        // while connected, does nothing. The same broadcast at t+70 s starts
                        // background polling once through continueNotified.
                        val inGracePeriod =
                            connectionState.value == "connected" &&
                                now - thirdPartyConnectedAt < 60_000L
                        if (!inGracePeriod) {
                            if (connectionState.value == "connected") {
                                if (!continueNotified) {
                                    continueNotified = true
                                    startServerStatusPolling(true)
                                }
                            } else if (connectionState.value != "verifying") {
                                connectionState.value = "verifying"
                                startServerStatusPolling(false)
                            }
                        }
                    }
                    12 -> {
                        vpnActive.value = false
                        // A stop broadcast that arrives while a connect series is running belongs
                        // to that attempt, so the state stays "connecting" and the timeout job
                        // decides.
                        val wasActiveConnectionCancel =
                            connectionState.value == "connecting" &&
                                ConnectSeries.activeMs() != null
                        if (!wasActiveConnectionCancel) {
                            connectionState.value = "disconnected"
                            // Network handling runs only when the other-VPN notice could not claim
                            // its slot.
                            if (!showOtherVpnNotice()) {
                                handleNoNetwork()
                            }
                        }
                    }
                    31 -> {
                        // The start is undone when a cancel was requested or ConnectSeries reports
                        // its off window. The flag is cleared first, so only this one start is
                        // cancelled.
                        if (cancelRequested || ConnectSeries.inOffWindow()) {
                            Log.w(
                                "com.dalrinia.vpn.site",
                                "MSG_STATE_START_SUCCESS ignored — cancel was requested"
                            )
                            cancelRequested = false
                            V2RayServiceManager.stopVService(getApplication<Application>(), "user_switched_off")
                            return
                        }
                        // Prefers detailedStatusLive; serverStatusLive is used only if it holds a
                        // DetailedStatusResponse.
                        val statusResponse =
                            detailedStatusLive.value
                                ?: serverStatusLive.value as? DetailedStatusResponse
                        // Read before the write below, so it reflects the caches as they were
                        // before this broadcast.
                        val priorQuotaBreach =
                            MmkvManager.isLimitedActiveCached() ||
                                MmkvManager.isLimitExhaustedCached()
                        if (
                            statusResponse?.canUseVpn == false &&
                            priorQuotaBreach &&
                            !MmkvManager.isLimitedActiveCached()
                        ) {
                            MmkvManager.encodeLimitedActive(true)
                        }
                        val deniedReason = statusResponse?.vpnDeniedReason
                        // Counts as a quota denial when the reason is "limit_exhausted", or when
                        // no reason is given and hasLimits is true. Example: reason "blocked" is
                        // not a quota reason, so the next branch only logs and the tunnel stays
                        // up.
                        val quotaReason =
                            deniedReason == "limit_exhausted" ||
                                (deniedReason == null && statusResponse?.hasLimits == true)
                        if (statusResponse?.canUseVpn == false && !quotaReason) {
                            Log.w(
                                "com.dalrinia.vpn.site",
                                "canUseVpn=false, reason='${deniedReason ?: "absent"}' " +
                                    "hasLimits=${statusResponse?.hasLimits} — NOT a limit; tunnel stays up, staying silent"
                            )
                        } else if (statusResponse?.canUseVpn == false && !priorQuotaBreach) {
                            // A quota denial with no breach cached yet: the limit is marked
                            // reached optimistically and limited mode is armed, while the tunnel
                            // is kept.
                            Log.w(
                                "com.dalrinia.vpn.site",
                                "MSG_STATE_START_SUCCESS but cached.canUseVpn=false — arming limit, tunnel stays up"
                            )
                            try {
                                // Without a SubscriptionManager, or if marking fails, only the
                                // exhausted flag is cached.
                                val subManager = SubscriptionManager.getInstanceOrNull()
                                if (subManager != null) {
                                    subManager.markLimitReachedOptimistic(
                                        statusResponse?.limits?.dailyDataMb,
                                        false
                                    )
                                } else {
                                    MmkvManager.encodeLimitExhausted(true)
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    "com.dalrinia.vpn.site",
                                    "canUseVpn guard: markLimitReachedOptimistic failed: ${e.message}"
                                )
                                MmkvManager.encodeLimitExhausted(true)
                            }
                            MmkvManager.encodeLimitedActive(true)
                            if (ClientPolicy.INSTANCE.showLimitSpeedNotice) {
                                showLimitSpeedNotice.postValue(true)
                            }
                        }
                        // Clearing the verification loop and the timeout here keeps the timeout
                        // job from resetting the state to "disconnected" after a successful start.
                        cancelRequested = false
                        verificationLoopJob?.cancel()
                        verificationLoopJob = null
                        cancelTimeoutJob()
                        // Third-party starts skip verification, session tracking and analytics,
                        // but watchTunnel is still launched.
                        if (intent.getStringExtra("content") == "third_party") {
                            vpnActive.value = true
                            connectionState.value = "connected"
                            failoverActive.value = false
                            thirdPartyConnectedAt = System.currentTimeMillis()
                            tunnelConnectjob?.cancel()
                            tunnelConnectjob = viewModelScope.launch { watchTunnel() }
                            return
                        }
                        // While the silent tunnel manager is active, the visible state is not
                        // changed.
                        if (SilentTunnelManager.isActive()) {
                            failoverActive.value = false
                            return
                        }
                        vpnActive.value = true
                        connectionState.value = "verifying"
                        failoverActive.value = false
                        // Replaces any earlier watcher, so only one 15 s check is pending.
                        tunnelConnectjob?.cancel()
                        tunnelConnectjob = viewModelScope.launch { watchTunnel() }
                        val selServer = MmkvManager.getSelectServer()
                        val selProfile =
                            selServer?.let { MmkvManager.decodeServerConfig(it) }
                        val protocol =
                            selProfile?.configType?.name?.lowercase() ?: "unknown"
                        // Takes the remarks text before the first "-", trimmed; for example "DE -
                        // Frankfurt" gives "DE". Remarks without "-" are used whole, trimmed.
                        val country =
                            selProfile
                                ?.remarks
                                ?.substringBefore("-")
                                ?.trim() ?: ""

                        VpnSessionTracker.onConnected(protocol, country)
                        sessionStartMillis = System.currentTimeMillis()
                        AnalyticsLogger.getAnalytics().logEvent("vpn_connect") {
                            param("protocol", protocol)
                            param("server_country", country)
                            // Logged as 0, because the elapsed connect time is not measured here.
                            param("connection_time_ms", 0L)
                        }
                        Asmo360AnalyticsApi.reportStageAsync(getApplication<Application>(), "vpn_connected")

                        val connSubId = selProfile?.subscriptionId
                        val connSub =
                            connSubId?.let { MmkvManager.decodeSubscription(it) }
                        // A non-null tier marks the session as running on a bundled subscription;
                        // otherwise the bundle tracker is closed with reason "personal_config".
                        val connTier = BundledConfigs.bundleCredTier(connSub?.url)
                        if (connTier != null) {
                            BundleSessionTracker.INSTANCE.onBundleActive(connTier)
                        } else {
                            BundleSessionTracker.INSTANCE.onBundleGone("personal_config")
                        }

                        AnalyticsLogger.getAnalytics().setUserProperty("preferred_protocol", protocol)

                        AutoFailoverManager.startMonitoring(getApplication<Application>())

                        // Limit watching and LimitStatePoller run only for a protected
                        // subscription.
                        val selServerForSub = MmkvManager.getSelectServer()
                        val selProfileForSub = selServerForSub?.let { MmkvManager.decodeServerConfig(it) }
                        val subIdForLimits = selProfileForSub?.subscriptionId
                        if (subIdForLimits != null) {
                            val subForLimits = MmkvManager.decodeSubscription(subIdForLimits)
                            if (subForLimits != null && subForLimits.isProtected) {
                                initSubscriptionManager(
                                    SubscriptionManager.getInstance(getApplication<Application>())
                                )
                                LimitStatePoller.start(getApplication<Application>())
                            }
                        }
                        // Foreground polling; its first successful fetch turns "verifying" into
                        // "connected".
                        startServerStatusPolling(false)

                        // One immediate status fetch alongside the poll loop.
                        // CancellationException is rethrown so that cancelling the scope still
                        // stops the coroutine.
                        viewModelScope.launch(Dispatchers.IO) {
                            try {
                                SubscriptionManager.getInstanceOrNull()?.loadSubscriptionStatus()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("com.dalrinia.vpn.site", "SERVER_STATUS fetch error: ${e.message}")
                            }
                        }
                        viewModelScope.launch(Dispatchers.IO) {
                            // Limited mode is armed only when the limit is spent and no
                            // unprotected subscription could serve instead.
                            if (isLimitExhausted() && !hasUnprotectedSubscription()) {
                                MmkvManager.encodeLimitedActive(true)
                            }
                        }
                    }
                    32 -> {
                        val isConsentNeeded = intent.getStringExtra("content") == "no_vpn_consent"
                        // Because of short-circuiting, a missing consent skips the other-VPN
                        // notice and goes straight to the gate. In every other case the notice is
                        // tried first, and the toast is shown only if it could not be shown.
                        if (
                            (isConsentNeeded && !ForeignVpn.consentGranted(getApplication<Application>())) ||
                            !showOtherVpnNotice()
                        ) {
                            if (isConsentNeeded) {
                                val activity =
                                    AngApplication.currentActivityRef?.get()?.takeIf {
                                        !it.isFinishing && !it.isDestroyed
                                    }
                                // The gate is not started over itself; with no usable activity a
                                // toast is shown instead.
                                if (activity != null && activity !is VpnConsentGateActivity) {
                                    activity.startActivity(
                                        Intent(activity, VpnConsentGateActivity::class.java)
                                    )
                                } else {
                                    getApplication<Application>().toast(R.string.toast_services_failure)
                                }
                            } else {
                                getApplication<Application>().toast(R.string.toast_services_failure)
                            }
                        }

                        // The state is reset whichever message was shown.
                        vpnActive.value = false
                        connectionState.value = "disconnected"
                        failoverActive.value = false
                        verificationLoopJob?.cancel()
                        verificationLoopJob = null
                        cancelTimeoutJob()
                    }
                    41 -> {
                        connectionPollJob?.cancel()
                        connectionPollJob = null
                        val reason =
                            if (failoverActive.value == true) "failover" else lastConnectFailureKind
                        VpnSessionTracker.onDisconnected(reason)
                        BundleSessionTracker.INSTANCE.onBundleGone(reason)
                        // Only a manual stop deselects the config; failures there are ignored
                        // through runCatching.
                        if (reason == "manual") {
                            runCatching {
                                StuckConfigRecovery.deselectServiceConfig("user_switched_off")
                            }
                        }
                        // Read after onDisconnected so it describes the session that just ended.
                        val lastSession = VpnSessionTracker.lastSession
                        lastConnectFailureKind = "manual"
                        if (lastSession != null) {
                            AnalyticsLogger.getAnalytics().logEvent("vpn_disconnect") {
                                param("duration_sec", lastSession.durationSec)
                                param("bytes_up", lastSession.bytesUp)
                                param("bytes_down", lastSession.bytesDown)
                                param("reason", lastSession.reason)
                            }
                        }
                        // During failover the state is left alone, because the failover brings its
                        // own endpoint up.
                        if (failoverActive.value != true) {
                            val wasActiveConnectionCancel =
                                connectionState.value == "connecting" &&
                                    ConnectSeries.activeMs() != null
                            // The drop belongs to a running connect attempt, so only vpnActive is
                            // changed and the timeout job decides the state.
                            if (wasActiveConnectionCancel) {
                                vpnActive.value = false
                            } else {
                                vpnActive.value = false
                                connectionState.value = "disconnected"
                                if (!showOtherVpnNotice()) {
                                    handleNoNetwork()
                                }
                                // Full teardown: failover monitoring, status polling, the tunnel
                                // watcher and limit polling are stopped, and the verify count is
                                // reset.
                                AutoFailoverManager.stopMonitoring()
                                statusPollJob?.cancel()
                                tunnelConnectjob?.cancel()
                                tunnelConnectjob = null
                                stopSubscriptionPolling()
                                consecutiveVerifyAttempts = 0
                            }
                        }
                    }
                    61 -> {
                        serverRemarksLive.value = intent.getStringExtra("content")
                    }
                    71 -> {
                        // On SDK 33 and above the typed overload is used; older versions use the
                        // untyped call with a safe cast.
                        val data =
                            if (Build.VERSION.SDK_INT >= 33) {
                                intent.getSerializableExtra("content", Pair::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                intent.getSerializableExtra("content") as? Pair<*, *>
                            }
                        if (data != null) {
                            // The pair holds the guid first and the delay second. getPosition
                            // gives -1 for a guid that is not in the filtered list.
                            val guid = data.first as String
                            MmkvManager.encodeServerTestDelayMillis(guid, (data.second as Number).toLong())
                            serverListLive.value = getPosition(guid)
                        }
                    }
                }
            }
        }

    /** Suspends while [isCurrent] holds and the connect series' 45 s window has not run out. */
    suspend fun awaitConnectSeries(isCurrent: () -> Boolean) {
        // Re-checks after each sleep because the series' elapsed time is read again each time.
        // Example: activeMs 30 000 sleeps 15 000 ms; activeMs 44 900 leaves 100 ms, which is
        // raised to 250 ms; activeMs of 45 000 or more, or a null activeMs, ends the wait.
        while (isCurrent()) {
            val activeMs = ConnectSeries.activeMs() ?: break
            var remaining = 45_000L - activeMs
            if (remaining <= 0L) break
            if (remaining < 250L) remaining = 250L
            delay(remaining)
        }
    }

    /** Shows the notice about another active VPN; false when the notice slot could not be claimed. */
    fun showOtherVpnNotice(): Boolean {
        val app = getApplication<AngApplication>()
        // Only one caller gets the slot; the others return false at once, so their callers fall
        // back to their own handling.
        if (!ForeignVpn.claimKeptSlot(app)) return false
        ConnectNotice.otherVpnShown(app)
        val activity =
            AngApplication.currentActivityRef?.get()?.takeIf {
                !it.isFinishing && !it.isDestroyed
            }
        // An activity that implements the host interface shows its own notice.
        if (activity is ForeignVpnNoticeHost) {
            activity.showForeignVpnNotice()
        } else {
            // Skipped once state is saved, since committing a fragment after onSaveInstanceState
            // throws.
            if (activity is FragmentActivity && !activity.supportFragmentManager.isStateSaved) {
                val fm = activity.supportFragmentManager
                val title = activity.getString(R.string.vpn_notice_other_vpn_title)
                val message = activity.getString(R.string.vpn_error_other_vpn_active)
                // A dialog that is already shown counts as success, so no second one is added.
                if (fm.findFragmentByTag("SystemMessageDialog") != null) return true
                val dialog = SystemMessageDialog()
                dialog.arguments =
                    Bundle().apply {
                        putString("kind", "NOTICE")
                        putString("title", title)
                        putString("message", message)
                        putString("button", null)
                    }
                try {
                    dialog.show(fm, "SystemMessageDialog")
                } catch (_: Exception) {
                }
                return true
            }
            // Fallback when no running fragment activity can show the dialog.
            app.toast(R.string.vpn_error_other_vpn_active)
        }
        return true
    }

    override fun onCleared() {
        instance = null
        // Pairs with the registration in registerStatusReceiver.
        getApplication<AngApplication>().unregisterReceiver(mMsgReceiver)
        // Only the children are cancelled; the scope itself stays usable.
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        SpeedtestManager.closeAllTcpSockets()
    }

    fun startAutoReconnect() {
        val prefs = DeadLocationPrefs.INSTANCE
        val series = ConnectSeries
        if (!prefs.autoReconnectEnabled) return
        // Cancelling first keeps at most one reconnect pending.
        autoReconnectJob?.cancel()
        autoReconnectJob =
            viewModelScope.launch {
                delay(2_000L)
                // Re-checked after the 2 s delay, because a manual connect or a state change
                // during the wait must win.
                if (prefs.autoReconnectEnabled &&
                    series.activeMs() == null &&
                    connectionState.value == "disconnected"
                ) {
                    connect(getApplication<Application>(), true)
                }
            }
    }

    /** The attempt is over without a start: its count and connect timeout are dropped. */
    fun resetConnectAttempt() {
        // Also cancels the timeout, so a finished attempt cannot reset the state later.
        connectAttempts = 0
        cancelTimeoutJob()
    }

    /** An automatic connect could not start the service: it is retried like a dropped tunnel. */
    fun onAutoConnectFailed() = startAutoReconnect()

    private fun cancelTimeoutJob() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    /** Drops the pending connect timeout and the current session's start. */
    fun clearConnectionState() {
        cancelTimeoutJob()
        sessionStartMillis = 0L
    }

    /** After a reset to "disconnected": the attempt count is dropped and the button re-derived. */
    fun onStateReset() {
        resetConnectAttempt()
        AutoSetupState.refresh()
    }

    /** Waits up to 10 s for the service's stop; then the state is "disconnected" in any case. */
    suspend fun awaitDisconnect() {
        // Polls every 200 ms, so at most about 50 checks. It writes LiveData through .value, so it
        // must be called on the main thread.
        withTimeoutOrNull(10_000L) { while (vpnActive.value == true) delay(200L) }
        connectionState.value = "disconnected"
        isConnected.value = false
        isConnecting.value = false
    }

    /** Re-reads the server list and asks the service for its state. */
    fun refresh() {
        reloadServerList()
        refreshState()
    }

    /** Fetches the subscription status again, so the limits shown follow it. */
    fun refreshLimits() {
        viewModelScope.launch(Dispatchers.IO) {
            try { SubscriptionManager.getInstanceOrNull()?.loadSubscriptionStatus() } catch (e: Exception) {
                Log.e("com.dalrinia.vpn.site", "refreshLimits: ${e.message}")
            }
        }
    }

    /** Updates every subscription's configs, then reloads the list. */
    fun updateConfigViaSubAll() {
        // The update runs on IO; the reload runs back on the main dispatcher because
        // reloadServerList sets LiveData values.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSubAll() }
            reloadServerList()
        }
    }

    /** The context the service messages are sent from. */
    fun messenger(): Context = getApplication<Application>()

    /**
     * Gives -1 when the guid is not in the filtered list.
     */
    fun getPosition(guid: String): Int = servers.indexOfFirst { it.guid == guid }

    /**
     * Decides in order: an active subscription without limits clears the cache and gives false. No
     * selected profile, or an unprotected subscription, gives false without touching the cache. A
     * blocked, exhausted or denied status sets the cache and gives true. A reset time that has
     * passed clears the cache. Otherwise the cached flag decides.
     */
    fun isLimitExhausted(): Boolean {
        val subManager = SubscriptionManager.getInstanceOrNull()
        val state = subManager?.subscriptionState?.value
        if (state is SubscriptionState.Active && !state.hasLimits) {
            MmkvManager.clearLimitExhaustedCache()
            return false
        }
        val selServer = MmkvManager.getSelectServer()
        val profile = selServer?.let { MmkvManager.decodeServerConfig(it) }
        val subId = profile?.subscriptionId
        val subItem = subId?.let { MmkvManager.decodeSubscription(it) }
        if (subItem == null || !subItem.isProtected) return false

        val resp = serverStatusLive.value as? DetailedStatusResponse

        if (resp != null) {
            if (resp.blocking?.isBlocked == true ||
                resp.isLimitExhausted ||
                resp.canUseVpn == false
            ) {
                MmkvManager.encodeLimitExhausted(true)
                return true
            }
            // Clears the cache but does not return, so the cached-flag read at the end decides the
            // result.
            if (resp.canUseVpn == true) MmkvManager.clearLimitExhaustedCache()
        }

        val limits = resp?.limits
        if (limits != null && limits.dailyDataMb > 0) {
            val resetDate = limits.resetsAt
            if (resetDate != null) {
                try {
                    // Expects milliseconds and a literal Z read as UTC. A string in another shape
                    // throws, is ignored, and leaves the decision to the cache.
                    val formatter =
                        java.text.SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            java.util.Locale.US
                        )
                    formatter.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    val resetTime = formatter.parse(resetDate)
                    if (resetTime != null && java.util.Date().after(resetTime)) {
                        MmkvManager.clearLimitExhaustedCache()
                        return false
                    }
                } catch (_: Exception) {}
            }
        }
        return MmkvManager.isLimitExhaustedCached()
    }

    fun startServerStatusPolling(background: Boolean) {
        // Only one poll loop runs at a time; a new call replaces the previous one, whatever its
        // mode.
        statusPollJob?.cancel()
        val job =
            viewModelScope.launch(Dispatchers.IO) {
                while (isActive) {
                    try {
                        SubscriptionManager.getInstanceOrNull()?.loadSubscriptionStatus()
                        // Only foreground polling promotes "verifying"; postValue is used because
                        // this runs on IO.
                        if (!background && connectionState.value == "verifying") {
                            connectionState.postValue("connected")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("com.dalrinia.vpn.site", "SERVER_STATUS fetch error: ${e.message}")
                    }
                    delay(statusPollIntervalMs)
                }
            }
        statusPollJob = job
        // The completion handler runs when the job ends, whether by cancel or by scope end.
        if (background) {
            // Lets the next "running" broadcast start polling again once this job ends.
            job.invokeOnCompletion { continueNotified = false }
        }
    }

    fun reloadServerList() {
        // Assigned outside the lock, which guards only the servers rebuild.
        serverList = MmkvManager.decodeServerList()
        synchronized(this) {
            servers.clear()
            for (guid in serverList) {
                val profile = MmkvManager.decodeServerConfig(guid) ?: continue
                // Profiles that fail to decode are skipped, as are profiles of another
                // subscription when subscriptionId is set.
                if (subscriptionId.isNotEmpty() && subscriptionId != profile.subscriptionId) continue
                if (keywordFilter.isNotEmpty() &&
                    !profile.remarks.lowercase().contains(keywordFilter.lowercase())
                ) {
                    continue
                }
                servers.add(ServersCache(guid, profile))
            }
        }
        // -1 tells observers that the whole list changed.
        serverListLive.value = -1
        hasUnprotectedSubscription.value = hasUnprotectedSubscription()
    }

    fun handleNoNetwork() {
        // Acts only when ConnectSeries hands over a pending no-network event; otherwise nothing is
        // shown and no reconnect starts.
        if (!ConnectSeries.consumeNoNetwork()) return
        if (!autoConnectTriggered) {
            getApplication<Application>().toast(R.string.no_internet_message)
            ConnectNotice.noInternetShown(getApplication<Application>())
        }
        // Reconnect is scheduled for manual and automatic connects alike; only the toast depends
        // on the kind.
        startAutoReconnect()
    }

    /** Copies the bundled geo files into the app's files. */
    fun copyAssets(assets: AssetManager) = SettingsManager.initAssets(getApplication(), assets)

    /** Signs the device in as a guest (cached token, else auth/device). */
    suspend fun autoSignInGuest() {
        SubscriptionManager.getInstance(getApplication<Application>()).ensureAuthTokenForPayment()
    }

    fun reportLocation(lat: Double, lon: Double, city: String?, country: String?, ip: String?) {
        val body =
            mapOf(
                "lat" to lat,
                "lon" to lon,
                "city" to city,
                "country" to country,
                "ip" to ip
            )
        // postValue makes this callable from any thread.
        locationLive.postValue(body)
    }

    /** On the first connect, turns the server-side bypass on once while it is off; later connects leave it as set. */
    suspend fun autoEnableSuffixBypassIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        // The flag is stored only after a successful read, plus the write when one is needed.
        // Without a token, or after an error, the next call tries again.
        if (MmkvManager.decodeSettingsBool("bypass_auto_enabled")) return@withContext
        val token = SubscriptionManager.getInstance(context).getAuthToken() ?: return@withContext
        try {
            val current = com.dalrinia.vpn.subscription.ApiService.getBypassSettings(token)
            // The stored zones, domains, sites and domainsOff are sent back unchanged; only the
            // enabled flag is turned on.
            if (!current.enabled) com.dalrinia.vpn.subscription.ApiService.saveBypassSettings(com.dalrinia.vpn.subscription.BypassSettingsRequest(true, current.zones, current.domains, current.sites, current.domainsOff), token)
            MmkvManager.encodeSettings("bypass_auto_enabled", true)
        } catch (e: Exception) {
            Log.w("MainViewModel", "bypass auto-enable failed: ${e.message}")
        }
    }

    fun connect(app: Context, auto: Boolean) {
        // Any pending auto reconnect is dropped so that it cannot start a second attempt.
        autoReconnectJob?.cancel()
        autoReconnectJob = null
        autoConnectTriggered = auto

        if (isLimitExhausted() && !hasUnprotectedSubscription()) {
            MmkvManager.encodeLimitedActive(true)
        }

        cancelRequested = false
        connectionState.value = "connecting"
        timeoutJob?.cancel()
        // If the series window ends while the state is still "connecting" and the tunnel is not
        // up, the state falls back to "disconnected".
        timeoutJob =
            viewModelScope.launch {
                awaitConnectSeries { connectionState.value == "connecting" }
                if (connectionState.value == "connecting" && vpnActive.value != true) {
                    connectionState.value = "disconnected"
                }
            }

        val series = ConnectSeries
        UserVpnIntent.clear()
        series.begin(app, true)
        // Each call takes a new generation; an older attempt sees isCurrentGeneration turn false
        // and stops before it settles.
        val gen = series.nextGeneration()
        val isCurrentGeneration = { series.isCurrentGeneration(gen) }
        // Runs in the companion scope so the attempt is not cancelled with viewModelScope. The
        // SupervisorJob keeps one failed attempt from cancelling the others.
        connectScope.launch {
            if (!isCurrentGeneration()) return@launch
            connectStart(series, app, isCurrentGeneration, gen, this@MainViewModel, auto)
            awaitConnectSeries(isCurrentGeneration)
            // Only the attempt that is still current settles the series.
            if (isCurrentGeneration()) series.onSettled(app, auto)
        }
    }

    /** Asks the service to report its state again and re-derives the connect button. */
    fun refreshState() {
        ForegroundServiceHelper.sendToService(1, getApplication<Application>(), "")
        AutoSetupState.refresh()
    }

    /** The service died without a stop broadcast: the stop-side cleanup runs and a reconnect follows. */
    fun onDaemonDead() {
        // Repeats the key-41 teardown without changing the visible state, then schedules a
        // reconnect.
        statusPollJob?.cancel()
        tunnelConnectjob?.cancel()
        tunnelConnectjob = null
        stopSubscriptionPolling()
        consecutiveVerifyAttempts = 0
        startAutoReconnect()
    }

    fun registerStatusReceiver() {
        try {
            // Unregistering first avoids a double registration on repeated calls; the exception
            // thrown when it is not registered is ignored.
            getApplication<AngApplication>().unregisterReceiver(mMsgReceiver)
        } catch (_: Exception) {
        }

        // Sets a starting state only the first time, before any broadcast has arrived.
        if (vpnActive.value == null) {
            vpnActive.value = false
            connectionState.value = "disconnected"
        }
        val filter = IntentFilter("com.dalrinia.vpn.site.action.activity")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app.
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            mMsgReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Asks the service for its current state right away, so the UI does not wait for the next
        // change.
        ForegroundServiceHelper.sendToService(1, getApplication<Application>(), "")
        // The list is reloaded here unless AutoSetupState already holds this view model.
        if (AutoSetupState.viewModel !== this) {
            Handler(Looper.getMainLooper()).post { reloadServerList() }
        }
    }

    fun initSubscriptionManager(subManager: SubscriptionManager) {
        limitPollJob?.cancel()
        limitPollJob =
            viewModelScope.launch(Dispatchers.IO) {
                // Collects until the job is cancelled, and only ever clears the exhausted cache;
                // it never sets it.
                subManager.subscriptionState.collect { state ->
                    if (state is SubscriptionState.Active && !state.hasLimits) {
                        MmkvManager.clearLimitExhaustedCache()
                    }
                }
            }
    }

    fun stopSubscriptionPolling() {
        limitPollJob?.cancel()
        limitPollJob = null
        LimitStatePoller.stop()
    }

    /** Restarts status polling if the tunnel is still being verified after a while. */
    private suspend fun watchTunnel() {
        // Fires once, 15 s after a start, and restarts foreground polling only if the state is
        // still "verifying".
        delay(15_000L)
        if (connectionState.value == "verifying") {
            startServerStatusPolling(false)
        }
    }

    companion object {
        @JvmField @Volatile
        var instance: MainViewModel? = null

        /**
         * Lives as long as the process and dispatches on the main thread, which the LiveData
         * writes in the connect path need.
         */
        private val connectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /** A pressed connect could not start the service. */
        @JvmStatic fun onManualConnectFailed(vm: MainViewModel) =
            vm.getApplication<Application>().toast(R.string.toast_services_failure)

        /**
         * False when there are no subscriptions; true as soon as any one of them is not protected.
         */
        @JvmStatic fun hasUnprotectedSubscription(): Boolean =
            MmkvManager.decodeSubscriptions().any { (_, sub) -> !sub.isProtected }
    }
}
