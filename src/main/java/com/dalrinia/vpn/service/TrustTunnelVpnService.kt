package com.dalrinia.vpn.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import app.core.AssignmentPollLoop
import app.core.askReplacement
import app.core.ServiceControl
import app.core.TunnelWatchdog
import app.core.VpnOfflineWatchdog
import com.adguard.trusttunnel.AppNotifier
import com.adguard.trusttunnel.VpnClient
import com.adguard.trusttunnel.VpnState
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.NotificationManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import java.lang.ref.SoftReference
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
    }

    /** Background work of one tunnel session (watchdogs, polls); cancelled when the tunnel stops. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var vpnClient: VpnClient? = null
    private var tun: ParcelFileDescriptor? = null
    @Volatile var isRunning = false
    @Volatile var isStopping = false
    @Volatile var hasConnected = false
    @Volatile var lastConnectAttemptMs = 0L
    var connectReason: String? = null
    var underlyingNetwork: Network? = null
    @Volatile var isConnected = false
    @Volatile var restarting = false
    @Volatile var isReconnecting = false
    @Volatile var lastReconnectAt = 0L
    /** The route-update job of the last underlying network change (UnderlyingNetworkCallback). */
    @Volatile var probeJob: Job? = null
    /** A pending connection verification, aborted by [abortVerification]. */
    @Volatile var pendingVerification: Job? = null
    /** A service-account (bundled) tunnel is torn down after this long (TunnelWatchdog kind 0). */
    val safetyNetTimeoutMs = 15 * 60_000L
    /** Interval of the traffic ledger samples while the tunnel is up. */
    val ledgerSampleIntervalMs = 60_000L

    /** The names the session helpers read for [isRunning], [isStopping] and [connectReason]. */
    var running: Boolean
        get() = isRunning
        set(value) { isRunning = value }
    var shuttingDown: Boolean
        get() = isStopping
        set(value) { isStopping = value }
    var trigger: String?
        get() = connectReason
        set(value) { connectReason = value }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            underlyingNetwork = network
            setUnderlyingNetworks(arrayOf(network))
            vpnClient?.notifyNetworkChange(true)
        }
        override fun onLost(network: Network) {
            if (network != underlyingNetwork) return
            underlyingNetwork = null
            vpnClient?.notifyNetworkChange(false)
        }
    }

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
                .addAddress("172.20.2.13", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("172.20.2.14")
                .apply { try { addDisallowedApplication(packageName) } catch (_: Exception) {} }
                .establish()
        } catch (e: Exception) {
            Log.w(TAG, "tun not established: ${e.message}"); null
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
        connect()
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
        isConnected = state == VpnState.CONNECTED
        if (state == VpnState.CONNECTED && !hasConnected) {
            hasConnected = true
            TrustTunnelServiceManager.notifyStartSuccess()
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
