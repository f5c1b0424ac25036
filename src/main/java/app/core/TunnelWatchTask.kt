/*
 * Runs one of four tunnel and daemon health checks, chosen by taskId, and casts receiver to the
 * type that case needs. Case 0 loops on a MainViewModel and tears down session state when
 * lastStatusBroadcastTs has not moved 3 s after a ping. Case 1 makes one such check for
 * SimpleConnectActivity against savedTimestamp. Case 2 repairs failover on TrustTunnelVpnService,
 * and the fallback waits for the tunnel and then probes traffic after a network change. The class
 * implements the suspend block type, so it can be passed straight to launch.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.AutoFailoverManager
import com.dalrinia.vpn.handler.BundleSessionTracker
import com.dalrinia.vpn.handler.ReplacementChain
import com.dalrinia.vpn.handler.VpnSessionTracker
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class TunnelWatchTask(
    private val taskId: Int,
    private val receiver: Any,
    private val savedTimestamp: Long = 0L
) : suspend (CoroutineScope) -> Unit {
    /** The launch-block form (UnderlyingNetworkCallback): receiver, continuation, kind. */
    constructor(receiver: Any, continuation: Continuation<*>?, taskId: Int) : this(taskId, receiver)

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        when (this.taskId) {
            0 -> {
                val vm = this.receiver as MainViewModel
                // The first check comes after 20 s, and the loop ends quietly once the state is no
                // longer "connected", so a normal disconnect stops monitoring.
                delay(20000L)
                // Ping the daemon periodically; an unchanged reply stamp after 3s means it is gone
                while (true) {
                    if (vm.connectionState.value != "connected") return
                    // The stamp is read before the send, so any status broadcast that arrives
                    // during the 3 s wait changes it and counts as a reply.
                    val ts = vm.lastStatusBroadcastTs
                    ForegroundServiceHelper.sendToService(1, vm.getApplication(), "")
                    delay(3000L)
                    if (vm.connectionState.value == "connected" && vm.lastStatusBroadcastTs == ts) {
                        Log.w("com.example.vpn.site", "Daemon alive check: no response, resetting UI to disconnected")
                        VpnSessionTracker.onDisconnected("unexpected")
                        BundleSessionTracker.INSTANCE.onBundleGone("daemon_dead")
                        vm.vpnActive.postValue(false)
                        vm.connectionState.postValue("disconnected")
                        AutoFailoverManager.stopMonitoring()
                        vm.onDaemonDead()
                        return
                    }
                    delay(20000L)
                }
            }
            1 -> {
                delay(3000L)
                val activity = this.receiver as SimpleConnectActivity
                // savedTimestamp is the stamp the caller captured. If it is unchanged after 3 s
                // while still connected, only the UI is reset, without the session trackers that
                // case 0 also notifies.
                if (activity.viewModel.connectionState.value == "connected" && activity.viewModel.lastStatusBroadcastTs == this.savedTimestamp) {
                    Log.w("SimpleConnectActivity", "Dead daemon detected: no response to MSG_REGISTER_CLIENT within 3s, resetting UI")
                    activity.viewModel.vpnActive.postValue(false)
                    activity.viewModel.connectionState.postValue("disconnected")
                    AutoFailoverManager.stopMonitoring()
                }
            }
            2 -> {
                val service = this.receiver as TrustTunnelVpnService
                AutoFailoverManager.checkAndRepairNow(service)
                service.checkPending = false
                // A match means no newer connect attempt began after this task was scheduled, so
                // this attempt is reported as disconnected; any later attempt suppresses the
                // report.
                if (service.lastConnectAttemptMs == this.savedTimestamp) {
                    service.reportStatus("disconnected", true)
                }
            }
            else -> {
                val client = this.receiver as TunnelWatchers
                delay(2000L)
                // Example: after the 2 s pause, the tunnel gets up to 10 s to become active,
                // checked about every 250 ms; if it is still inactive, the task ends without
                // probing.
                val deadline = System.currentTimeMillis() + 10000L
                while (!client.vpnController.isTunnelActive()) {
                    if (System.currentTimeMillis() >= deadline) return
                    delay(250L)
                }
                val testUrl = BypassPolicy.trafficCounter()
                val result = client.measureTraffic(testUrl)
                if (result != null && result.outcome == CheckStatus.NO_TRAFFIC) {
                    if (!ReplacementChain.allow()) {
                        Log.w("TunnelWatchers", "network change: replacement chain exhausted — staying")
                        return
                    }
                    client.runTrafficCheck(result, "network_change") {}
                }
            }
        }
    }
}
