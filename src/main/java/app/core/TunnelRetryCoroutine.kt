package app.core

import com.dalrinia.vpn.service.TrustTunnelVpnService

/**
 * Waits [delay] ms, then restarts the tunnel session unless one of the
 * service's checks shows the retry is no longer needed.
 */
internal suspend fun retryTunnelSession(delay: Long, service: TrustTunnelVpnService, reason: String?, notifyUser: Boolean) {
    kotlinx.coroutines.delay(delay)
    // Each of these early returns leaves restarting as it is; only the replacement case and the
    // final path clear it.
    if (service.waitForNetwork()) {
        return
    }
    if (service.awaitReplacementAnswer()) {
        service.restarting = false
        android.util.Log.w("TrustTunnelVpnService", "session retry cancelled — the server moved us to another node")
        return
    }
    if (service.checkRetryExhausted()) {
        return
    }
    service.restarting = false
    // A null reason stops the tunnel even during shutdown; shutdown with a reason just drops the
    // retry.
    if (service.shuttingDown || reason == null) {
        if (reason == null) {
            service.stopTrustTunnel("disconnected", true)
            return
        } else {
            return
        }
    }
    service.lastConnectAttemptMs = System.currentTimeMillis()
    service.trigger = "reconnect"
    service.restartClient(reason, "session_disconnect", notifyUser)
}
