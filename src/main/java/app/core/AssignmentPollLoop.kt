package app.core

import com.dalrinia.vpn.handler.AssignmentRefresher
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.TelemetryQueue
import com.dalrinia.vpn.service.TrustTunnelVpnService
import kotlinx.coroutines.delay

/**
 * Repeatedly refreshes the assignment for as long as the given service keeps running; run must be
 * called from a coroutine and returns only once the service stops or begins shutting down.
 */
internal class AssignmentPollLoop(private val service: TrustTunnelVpnService) {
    suspend fun run() {
        // The policy value is in seconds and delay takes milliseconds, so 5 becomes 5000.
        delay(ClientPolicy.INSTANCE.getAssignmentFirstPollDelaySec() * 1000L)
        // Checked again after the wait because the service may have stopped during it.
        if (service.running && !service.shuttingDown) {
            try {
                AssignmentRefresher.refresh(service.applicationContext, AssignmentRefresher.Trigger.TUNNEL_UP)
            }
            catch (e: Exception) {
                LogHelper.logException(e, "first assignment poll failed: ", "TrustTunnelVpnService")
            }
        }
        pollLoop()
    }

    private suspend fun pollLoop() {
        while (true) {
            // Checked both before and after the sleep, so a shutdown during a long wait exits
            // without one more refresh.
            if (!service.running || service.shuttingDown) break
            delay(ClientPolicy.INSTANCE.getAssignmentPollSec() * 1000L)
            if (!service.running || service.shuttingDown) break
            TelemetryQueue.drainAsync()
            service.acquireWakeLock()
            try {
                AssignmentRefresher.refresh(service.applicationContext, AssignmentRefresher.Trigger.POLL)
            }
            catch (e: Exception) {
                LogHelper.logException(e, "assignment poll failed: ", "TrustTunnelVpnService")
            }
        }
    }
}
