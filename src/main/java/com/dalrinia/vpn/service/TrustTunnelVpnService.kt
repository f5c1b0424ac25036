package com.dalrinia.vpn.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import app.core.ServiceControl
import com.adguard.trusttunnel.AppNotifier
import com.adguard.trusttunnel.VpnClient
import com.adguard.trusttunnel.VpnState
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.NotificationManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import java.lang.ref.SoftReference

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

    @Volatile var vpnClient: VpnClient? = null
    private var tun: ParcelFileDescriptor? = null
    @Volatile var isRunning = false
    @Volatile var isStopping = false
    @Volatile var hasConnected = false
    @Volatile var lastConnectAttemptMs = 0L
    var connectReason: String? = null
    var underlyingNetwork: Network? = null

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
    }

    override fun onStateChanged(state: VpnState) {
        TrustTunnelServiceManager.updateState(state)
        MmkvManager.encodeSettings("tt_vpn_connected", state == VpnState.CONNECTED)
        if (state == VpnState.CONNECTED && !hasConnected) {
            hasConnected = true
            TrustTunnelServiceManager.notifyStartSuccess()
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
