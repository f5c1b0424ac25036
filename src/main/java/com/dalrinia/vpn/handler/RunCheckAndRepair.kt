package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.handler.AutoFailoverManager.checkConnectionHealth
import com.dalrinia.vpn.handler.AutoFailoverManager.consecutiveFailures
import com.dalrinia.vpn.handler.AutoFailoverManager.isScreenOn
import com.dalrinia.vpn.handler.AutoFailoverManager.lastSwitchTime
import com.dalrinia.vpn.handler.AutoFailoverManager.switchToServer
import com.dalrinia.vpn.handler.AutoFailoverManager.trySwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Foreground self-heal: checks the tunnel while the screen is on and, on a
 * confirmed failure, repairs it by switching to another server.
 */
private suspend fun runCheckAndRepair(context: Context) {
    // Only check while the screen is on.
    if (!isScreenOn(context)) return
    // null: nothing to heal.
    val healthy = checkConnectionHealth() ?: return
    // The callback is run on the main dispatcher.
    withContext(Dispatchers.Main) { notifyConnectionStatus(healthy) }
    if (healthy) {
        consecutiveFailures = 0
        return
    }
    // Unhealthy: re-check after a short delay before repairing, so a single
    // transient failure does not trigger a server switch.
    delay(1_500)
    if (!isScreenOn(context)) return
    // true here means the re-check passed, so the tunnel recovered and no repair is needed.
    val stillDead = checkConnectionHealth() ?: return
    if (stillDead) {
        consecutiveFailures = 0
        return
    }
    Log.w("AutoFailoverManager", "Foreground self-heal: tunnel reported dead while interactive — repairing")
    try {
        Asmo360AnalyticsApi.sendTransitionEvent(context, "tunnel_dead", "foreground_self_heal")
    } catch (e: Exception) {
        // Metrics must never block repair.
    }
    // No other server worked: reconnect to the selected one.
    if (!trySwitch(context) && !MmkvManager.isSelectedConfigServiceAccount()) {
        val serverId = MmkvManager.getSelectServer()
        val config = serverId?.let { MmkvManager.decodeServerConfig(it) }
        if (serverId != null && config != null) {
            switchToServer(context, serverId, config)
        }
    }
    // Set even when no switch happened, which makes the monitor loop skip checks for the next two
    // minutes.
    consecutiveFailures = 0
    lastSwitchTime = System.currentTimeMillis()
}
