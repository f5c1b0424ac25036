package app.core

import android.util.Log
import com.dalrinia.vpn.handler.AssignmentRefresher
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.service.TrustTunnelVpnService
import kotlinx.coroutines.delay

/**
 * Ask the control plane for a fresh node assignment and report
 * whether one arrived.
 *
 * Before asking, we wait (up to a deadline) for the device to be back
 * online. If it is still offline after that, no refresh is attempted
 * and false is returned.
 */
internal suspend fun TrustTunnelVpnService.askReplacement(reason: String): Boolean {
    return try {
        // Wait for the network to come back before calling refresh.
        val waitMs = if (hasConnected) {
            60_000L
        } else {
            5_000L
        }
        val waitDeadline = System.currentTimeMillis() + waitMs
        while (ConnectSeries.deviceOffline(applicationContext) &&
            System.currentTimeMillis() < waitDeadline) {
            // Polling every 250 ms gives about 240 checks in 60 s, or 20 in 5 s.
            delay(250L)
        }

        // Still offline: report no replacement without calling refresh.
        if (ConnectSeries.deviceOffline(applicationContext)) {
            return false
        }

        AssignmentRefresher.refresh(applicationContext, AssignmentRefresher.Trigger.NODE_UNREACHABLE)
    } catch (e: Exception) {
        // Nothing arrived, so the caller falls through as if it failed.
        // Only the exception class is logged.
        Log.w("TrustTunnelVpnService", "askReplacement($reason) failed: ${e.javaClass.simpleName}")
        false
    }
}
