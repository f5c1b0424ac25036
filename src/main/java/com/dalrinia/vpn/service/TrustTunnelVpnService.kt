package com.dalrinia.vpn.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import app.core.AssignmentPollLoop
import app.core.TunnelServiceFactory
import app.core.TunnelWatchers
import app.core.askReplacement
import app.core.ServiceControl
import app.core.TunnelWatchdog
import app.core.VpnOfflineWatchdog
import com.adguard.trusttunnel.AppNotifier
import com.adguard.trusttunnel.VpnClient
import com.adguard.trusttunnel.VpnState
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.CoreEndpointLog
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.NotificationManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import java.lang.ref.SoftReference
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The app's VpnService: started in the foreground by TrustTunnelServiceManager, it builds the tun,
 * runs the TrustTunnel core on the config the manager wrote ("pref_trusttunnel_config") and hands
 * every core state to the manager. The persisted "tt_vpn_was_running" marker lives as long as it runs.
 */
class TrustTunnelVpnService : VpnService(), ServiceControl, AppNotifier {
    companion object {
        private const val TAG = "TrustTunnelVpnService"
        private const val RUNNING_KEY = "tt_vpn_was_running"

        /** The foreground notification for the server in use (AnimationEndAction kind 20, once usable). */
        @JvmStatic fun showForegroundNotification(service: TrustTunnelVpnService) =
            NotificationManager.showNotification(MmkvManager.selectServer?.let { MmkvManager.decodeServerConfig(it) })

        /** After the underlying network changed while connected: the core re-routes over [network]. */
        @JvmStatic suspend fun applyNetworkRoutes(service: TrustTunnelVpnService, network: Network) {
            service.setUnderlyingNetworks(arrayOf(network))
            service.vpnClient?.notifyNetworkChange(true)
        }
    }

    /** Background work of one tunnel session (watchdogs, polls); cancelled when the tunnel stops. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmField @Volatile var vpnClient: VpnClient? = null
    private var tun: ParcelFileDescriptor? = null
    @JvmField @Volatile var running = false
    @JvmField @Volatile var shuttingDown = false
    @Volatile var hasConnected = false
    @Volatile var lastConnectAttemptMs = 0L
    var connectReason: String? = null
    /** The underlying network the system callback reported last (UnderlyingNetworkCallback). */
    @JvmField @Volatile var activeNetwork: Network? = null
    val underlyingNetwork: Network? get() = activeNetwork
    /** The network the route update was last made for. */
    @JvmField @Volatile var boundNetwork: Network? = null
    @JvmField @Volatile var dnsPushed = false
    @Volatile var isConnected = false
    @JvmField @Volatile var restarting = false
    @Volatile var isReconnecting = false
    @Volatile var lastReconnectAt = 0L
    /** The route-update job of the last underlying network change (UnderlyingNetworkCallback). */
    @JvmField @Volatile var probeJob: Job? = null
    /** A pending connection verification, aborted by [abortVerification]. */
    @Volatile var pendingVerification: Job? = null
    /** A health check waits to run; TunnelWatchTask kind 2 clears it once the check ran. */
    @Volatile var checkPending = false
    /** A service-account (bundled) tunnel is torn down after this long (TunnelWatchdog kind 0). */
    val safetyNetTimeoutMs = 15 * 60_000L
    /** Interval of the traffic ledger samples while the tunnel is up. */
    val ledgerSampleIntervalMs = 60_000L
    /** Interval of the bundle channel's "still active" signals. */
    val networkHoldMs = ConnectSeries.SESSION_NET_HOLD_MS
    /** When the tunnel first came up in this session (0 before). */
    @Volatile var heartbeatStartMs = 0L
    /** Session and quick retries of this series; reset once the tunnel proved usable (ConnectionWatchdog). */
    @Volatile var reconnectAttempts = 0
    @Volatile var quickRetries = 0
    /** The entry address (and its index) a direct return pinned; cleared by [clearDirectReturn]. */
    @Volatile var directAddress: String? = null
    @Volatile var directIndex = -1
    /** The SNI relay the tunnel runs through when not direct; null while direct. */
    @Volatile var sniRelay: java.io.Closeable? = null

    /** The first-byte, liveness and endpoint watchers of the tunnel (built once, TunnelServiceFactory kind 1). */
    @JvmField val trafficLedgerLazy: Lazy<Any?> = lazy(TunnelServiceFactory(1, this))

    /** The TOML config the core runs on. */
    val configToml: String? get() = MmkvManager.decodeSettingsString("pref_trusttunnel_config")

    /** The names other helpers read for [running], [shuttingDown] and [connectReason]. */
    var isRunning: Boolean
        get() = running
        set(value) { running = value }
    var isStopping: Boolean
        get() = shuttingDown
        set(value) { shuttingDown = value }
    var trigger: String?
        get() = connectReason
        set(value) { connectReason = value }

    private val networkCallback by lazy { TunnelServiceFactory(3, this).invoke() as ConnectivityManager.NetworkCallback }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TrustTunnelServiceManager.serviceControl = SoftReference(this)
        startForeground(NotificationManager.NOTIFICATION_ID, NotificationManager.build(this, null))
        if (!isRunning) connect()
        return START_STICKY
    }

    /** Builds the config and the tun and starts the core; a failure is reported and stops the service. */
    fun connect() {
        lastConnectAttemptMs = System.currentTimeMillis()
        hasConnected = false
        isStopping = false
        val config = if (TrustTunnelServiceManager.startCore()) MmkvManager.decodeSettingsString("pref_trusttunnel_config") else null
        if (config == null) {
            TrustTunnelServiceManager.notifyStartFailure("config_failed")
            stopTrustTunnel("config_failed")
            return
        }
        tun = try {
            Builder().setSession(getString(com.dalrinia.vpn.site.R.string.app_name))
                .setMtu(SettingsManager.getVpnMtu())
                .addAddress(InetAddress.getByName("172.20.2.13"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("172.20.2.14"))
                .apply { try { addDisallowedApplication(packageName) } catch (_: Exception) {} }
                .establish()
        } catch (e: Exception) {
            Log.w(TAG, "tun not established: ${e.message}"); null
        }
        if (tun == null) {
            TrustTunnelServiceManager.notifyStartFailure("tun_failed")
            stopTrustTunnel("tun_failed")
            return
        }
        isRunning = true
        MmkvManager.encodeSettings(RUNNING_KEY, true)
        try {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) { Log.w(TAG, "network callback: ${e.message}") }
        val client = VpnClient(config, this)
        vpnClient = client
        client.start()
        val attemptAt = lastConnectAttemptMs
        scope.launch { VpnOfflineWatchdog(this@TrustTunnelVpnService, attemptAt).run() }
    }

    /** Connects again with [reason] as the trigger; the server's config is the one the manager wrote. */
    fun connect(serverId: String?, reason: String, notifyUser: Boolean) {
        connectReason = reason
        if (isRunning) restartClient(reason, "connect", notifyUser) else connect()
    }

    /** Once per session, after the first CONNECTED: the traffic ledger samples and the assignment polls. */
    fun performPostConnect() {
        scope.launch { TunnelWatchdog(this@TrustTunnelVpnService, 4).invoke(this) }
        scope.launch { AssignmentPollLoop(this@TrustTunnelVpnService).run() }
    }

    /** Drops the core client and the tun, keeping the service and its markers, then connects again. */
    fun restartClient(reason: String?, trigger: String?, notifyUser: Boolean) {
        Log.i(TAG, "restart: $reason ($trigger)")
        restarting = true
        forceTeardown()
        try { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        restarting = false
        connect()
    }

    /** Called by VpnOfflineWatchdog when the attempt got no handshake while the network was up. */
    fun restartNotConnectedTunnel() {
        if (isStopping || hasConnected) return
        restartClient("not_connected", "offline_watchdog", false)
    }

    /** Waits a while for a network; false when there is one, else the tunnel stops with no_network. */
    suspend fun waitForNetwork(): Boolean {
        if (ConnectSeries.holdForNetwork(this, { running && !shuttingDown }, networkHoldMs)) return false
        stopTrustTunnel("no_network", true)
        return true
    }

    /** Counts one session retry; past the policy's maximum the tunnel stops. */
    fun checkRetryExhausted(): Boolean {
        if (++reconnectAttempts <= ClientPolicy.INSTANCE.reconnectMaxAttempts) return false
        stopTrustTunnel("retries_exhausted", true)
        return true
    }

    /** Whether the core still reports the tunnel up (then a quick retry does nothing). */
    fun isTunnelAlive(): Boolean = isConnected && vpnClient != null && !shuttingDown

    /** Restarts the core while quick retries are left; false sends the caller to a full connect. */
    fun quickReconnect(): Boolean {
        if (++quickRetries > ClientPolicy.INSTANCE.quickRetriesMax) return false
        restartClient("quick_reconnect", "quick_disconnect", false)
        return true
    }

    /** Hands [status] to the manager; [stop] also ends the session. */
    fun reportStatus(status: String, stop: Boolean) {
        TrustTunnelServiceManager.updateState(if (status == "connected") VpnState.CONNECTED else VpnState.DISCONNECTED)
        if (stop) stopTrustTunnel(status, true)
    }

    /** Restarts the core on the config the manager writes ([forceReresolve] only names the cause). */
    fun restartCore(reason: String, forceReresolve: Boolean) =
        restartClient(reason, if (forceReresolve) "reresolve" else "restart_core", false)

    /** A direct return (or a relay) failed: the pin and relay are dropped and the core restarts. */
    fun onDirectReturnFailed(reason: String, switchTransport: Boolean) {
        clearDirectReturn()
        if (switchTransport) { try { sniRelay?.close() } catch (_: Exception) {}; sniRelay = null }
        restartClient(reason, "direct_return_failed", false)
    }

    fun clearDirectReturn() {
        directAddress = null
        directIndex = -1
    }

    /** The underlying network's DNS servers, pushed again on a link change once pushed. */
    fun pushSystemDns(linkProperties: LinkProperties) {
        dnsPushed = true
        Log.i(TAG, "system dns: ${linkProperties.dnsServers.joinToString { it.hostAddress ?: "" }}")
    }

    /** Whether the control plane assigned another node after this one dropped (then no retry is made here). */
    suspend fun wasMovedToAnotherNode(): Boolean = askReplacement("quick_disconnect")

    suspend fun awaitReplacementAnswer(): Boolean = askReplacement("session_disconnect")

    /** Closes the core client and the tun at once. */
    fun forceTeardown() {
        vpnClient?.let { try { it.close() } catch (e: Exception) { Log.w(TAG, "close: ${e.message}") } }
        vpnClient = null
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    /** Ends the session: the same as [stopTrustTunnel]. */
    fun finishSession(reason: String, synchronous: Boolean) = stopTrustTunnel(reason, synchronous)

    /** Gives up a pending verification; [stop] also ends the session. */
    fun abortVerification(reason: String, stop: Boolean) {
        pendingVerification?.cancel()
        pendingVerification = null
        Log.w(TAG, "verification aborted: $reason")
        if (stop) stopTrustTunnel(reason)
    }

    /** Keeps the CPU awake for one assignment poll (released after 30 s at the latest). */
    fun acquireWakeLock() {
        try {
            (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalrinia:assignment_poll")
                .acquire(30_000L)
        } catch (e: Exception) {
            Log.w(TAG, "wake lock: ${e.message}")
        }
    }

    override fun onStateChanged(state: VpnState) {
        TrustTunnelServiceManager.updateState(state)
        MmkvManager.encodeSettings("tt_vpn_connected", state == VpnState.CONNECTED)
        // The live tunnel's host, which the location switch and the applied location read.
        if (state == VpnState.CONNECTED) MmkvManager.encodeSettings("tt_active_host", TrustTunnelServiceManager.runningServerHost.orEmpty())
        isConnected = state == VpnState.CONNECTED
        if (state == VpnState.CONNECTED && !hasConnected) {
            hasConnected = true
            heartbeatStartMs = System.currentTimeMillis()
            TrustTunnelServiceManager.notifyStartSuccess()
            (trafficLedgerLazy.value as TunnelWatchers).startWatchers(lastConnectAttemptMs, connectReason ?: "connect", CoreEndpointLog.lastSelected()?.addr, false, null)
            scope.launch { TunnelWatchdog(this@TrustTunnelVpnService, 1).invoke(this) }
        }
    }

    override fun onError(message: String) {
        Log.w(TAG, "core error: $message")
        if (!hasConnected && !isStopping) {
            TrustTunnelServiceManager.notifyStartFailure(message)
            stopTrustTunnel("start_failed")
        }
    }

    /** Stops the core, drops the tun and the foreground state, clears the markers and ends the service. */
    fun stopTrustTunnel(reason: String, synchronous: Boolean = false) {
        if (isStopping && !isRunning) return
        isStopping = true
        Log.i(TAG, "stop: $reason (synchronous=$synchronous)")
        connectReason = reason
        vpnClient?.let { try { it.close() } catch (e: Exception) { Log.w(TAG, "close: ${e.message}") } }
        vpnClient = null
        try { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        isRunning = false
        isConnected = false
        heartbeatStartMs = 0L
        (trafficLedgerLazy.value as TunnelWatchers).cancelJobs()
        scope.coroutineContext.cancelChildren()
        TrustTunnelServiceManager.stopCore()
        TrustTunnelServiceManager.updateState(VpnState.DISCONNECTED)
        MmkvManager.encodeSettings(RUNNING_KEY, false)
        MmkvManager.encodeSettings("tt_vpn_connected", false)
        TrustTunnelServiceManager.serviceControl = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        stopTrustTunnel("revoked", synchronous = true)
    }

    override fun onDestroy() {
        if (isRunning) stopTrustTunnel("destroyed", synchronous = true)
        super.onDestroy()
    }
}
