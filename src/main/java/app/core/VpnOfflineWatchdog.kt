package app.core

import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.service.TrustTunnelVpnService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Guard: if within ~10 sec there is no handshake while the connectivity is not dead - kick it ourselves.
 */
class VpnOfflineWatchdog(val service: TrustTunnelVpnService, val attemptAt: Long) {
    suspend fun run() {
        val deadline = 10_000L
        val pulse = 250L
        var lastNetAt = System.currentTimeMillis()
        delay(250)
        // Stops when a newer attempt replaced this one, the tunnel connected, or the service is
        // shutting down or restarting.
        while (service.lastConnectAttemptMs == attemptAt && !service.hasConnected && !service.shuttingDown && !service.restarting) {
            val now = System.currentTimeMillis()
            // Offline time resets the timer, so only online time counts. For example, 4 s offline
            // then 10 s online triggers the restart at about 14 s.
            if (ConnectSeries.deviceOffline(service.applicationContext)) lastNetAt = now
            else if (now - lastNetAt >= deadline) {
                // Launch the restart separately and stop watching.
                CoroutineScope(Dispatchers.IO).launch { service.restartNotConnectedTunnel() }
                return
            }
            delay(pulse)
        }
    }
}
