/*
 * Runs one of two background jobs as a suspend function that a coroutine builder can call with its
 * scope. The reconnect path waits five seconds, then polls every five seconds until the network is
 * known or reachable. It stops early if auto-reconnect is off, the user disabled the VPN, or a
 * connection is active or in progress. The ping path saves the measured delay and posts the
 * server's list position.
 */
package app.core

import android.net.VpnService
import com.dalrinia.transport.dto.ServersCache
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.DeadLocationPrefs
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.EntryNetMarks
import com.dalrinia.vpn.handler.NetProbe
import com.dalrinia.vpn.handler.SpeedtestManager
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext


private suspend fun autoReconnectLoop(
    model: MainViewModel, scope: CoroutineScope,
    config: DeadLocationPrefs, series: ConnectSeries
) {
    val application = model.getApplication<AngApplication>()
    if (!scope.isActive) return
    delay(5_000L)
    while (true) {
        if (!config.autoReconnectEnabled || UserVpnIntent.isDisabledByUser()) return
        val connectionState = model.connectionState.value
        // Any active or in-progress state ends the loop without reconnecting.
        if (model.vpnActive.value == true || connectionState == "connected" ||
            connectionState == "connecting" || connectionState == "verifying"
        ) {
            return
        }
        // While disconnecting, the network checks are skipped and the loop only waits another
        // round.
        if (connectionState != "disconnecting") {
            // A known entry network skips the reachability probe.
            if (EntryNetMarks.netKey(application) != null) break
            // Comparing with true makes a null result count as unreachable.
            if (NetProbe.INSTANCE.reachable() == true) {
                series.markNetworkProven()
                break
            }
        }
        if (!scope.isActive) return
        delay(5_000L)
    }
    // A non-null prepare result means VPN permission is not granted, so no connect is attempted.
    if (VpnService.prepare(application) != null) return
    model.autoReconnectJob = null
    // The count is raised before reporting, so a count of 0 is reported as attempt 1.
    ConnectOutcomeTracker.onAttemptStarted(application, ++model.retryCount)
    model.connect(application, true)
}

private suspend fun measureTcping(
    scope: CoroutineScope, host: String, port: String,
    servers: ServersCache, model: MainViewModel
) {
    // A port that is not numeric makes toInt throw NumberFormatException.
    val tcping = SpeedtestManager.tcping(host, port.toInt()).toLong()
    // The result is stored and the server's row redrawn on the main thread.
    withContext(Dispatchers.Main) {
        MmkvManager.encodeServerTestDelayMillis(servers.guid, tcping)
        model.serverListLive.value = model.getPosition(servers.guid)
    }
}

/** Kind 3 pings one server (TCP) and stores its delay; any other kind runs the auto-reconnect loop of [model]. */
class VpnCoroutineTask2(
    private val server: String?, private val port: String?, private val servers: ServersCache?,
    private val model: MainViewModel, continuation: Any?, private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The non-null assertions throw unless server, port and servers are all set for kind 3.
        if (kind == 3) measureTcping(scope, server!!, port!!, servers!!, model)
        else autoReconnectLoop(model, scope, DeadLocationPrefs.INSTANCE, ConnectSeries)
    }
}
