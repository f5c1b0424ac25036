package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.handler.AutoFailoverManager.checkConnectionHealth
import com.dalrinia.vpn.handler.AutoFailoverManager.consecutiveFailures
import com.dalrinia.vpn.handler.AutoFailoverManager.isManualSwitchInProgress
import com.dalrinia.vpn.handler.AutoFailoverManager.isMonitoring
import com.dalrinia.vpn.handler.AutoFailoverManager.isScreenOn
import com.dalrinia.vpn.handler.AutoFailoverManager.lastSwitchTime
import com.dalrinia.vpn.handler.AutoFailoverManager.monitoringStartTime
import com.dalrinia.vpn.handler.AutoFailoverManager.trySwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Polls health once a minute while monitoring is on and the scope is active, and switches servers
 * after enough consecutive failures.
 */
private suspend fun monitorConnection(
    scope: CoroutineScope,
    context: Context,
) {
    while (scope.isActive && isMonitoring) {
        val currentTime = System.currentTimeMillis()

        // Skip health checks during grace period after monitoring starts
        if (currentTime - monitoringStartTime < 30_000L) {
            // A full minute's sleep, so the first real check comes at least 60 s after monitoring
            // starts.
            delay(60_000L)
            continue
        }

        // Skip health checks while a manual switch is in progress. Stuck-guard:
        // if the flag is still set after one more interval, assume it was never
        // cleared, log it and clear it so auto-failover resumes.
        if (isManualSwitchInProgress) {
            delay(60_000L)
            if (isManualSwitchInProgress) {
                Log.w("AutoFailoverManager", "isManualSwitchInProgress stuck, clearing")
                isManualSwitchInProgress = false
            }
            continue
        }

        // Skip if recently switched
        if (currentTime - lastSwitchTime < 2 * 1000L * 60) {
            delay(60_000L)
            continue
        }

        // An inconclusive (null) check neither counts as a failure nor resets the count.
        val isHealthy = checkConnectionHealth() ?: run {
            delay(60_000L)
            continue
        }
        withContext(Dispatchers.Main) { notifyConnectionStatus(isHealthy) }

        if (!isHealthy) {
            consecutiveFailures++
            Log.w("AutoFailoverManager", "Connection check failed. Consecutive failures: $consecutiveFailures")

            // With the screen off, a few more failures are tolerated before
            // switching servers.
            val effectiveThreshold =
                if (!isScreenOn(context)) 12 else 10
            // At one check per minute, about 10 minutes of failures with the screen on, or 12 with
            // it off.
            if (consecutiveFailures >= effectiveThreshold) {
                val switchSuccess = trySwitch(context)
                // On a failed switch the count stays above the threshold, so the next failing
                // check tries again at once.
                if (switchSuccess) {
                    consecutiveFailures = 0
                    lastSwitchTime = System.currentTimeMillis()
                }
            }
        } else {
            consecutiveFailures = 0
        }

        delay(60_000L)
    }
}
