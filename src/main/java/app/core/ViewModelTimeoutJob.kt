/*
 * Runs one of several MainViewModel jobs, chosen by timeoutKind. Kinds 0, 1 and 2 act at once;
 * kind 3, kind 4 and every other value sleep first, then re-read the LiveData state. A timeout job
 * changes state only if the state still shows the operation it guards. If the service moved the
 * state on within the window, the job ends without effect.
 */
package app.core

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.subscription.getIPInfo
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Background jobs of [MainViewModel], selected by [timeoutKind]: heartbeat, protection sync,
 * IP info fetch and the connect, disconnect and switching timeouts.
 */
class ViewModelTimeoutJob(
    private val viewModel: MainViewModel,
    private val timeoutKind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Delegating to run lets the job be launched as a suspend lambda or called directly.
     */
    override suspend fun invoke(p1: CoroutineScope) = run()

    suspend fun run() {
        when (timeoutKind) {
            // Sends the device heartbeat if needed
            0 -> {
                com.dalrinia.vpn.handler.DeviceHeartbeat.sendIfNeeded(viewModel.getApplication<android.app.Application>())
            }
            // Protection sync after connecting
            1 -> {
                com.dalrinia.vpn.handler.ProtectionSync.onConnected(viewModel.getApplication<android.app.Application>())
            }
            // Fetches IP info and marks reconnectPending
            2 -> {
                try {
                    val ipInfo = com.dalrinia.vpn.subscription.ApiService.getIPInfo()
                    // A null result leaves both initLive and reconnectPending untouched.
                    if (ipInfo != null) {
                        viewModel.initLive.postValue(ipInfo)
                        viewModel.reconnectPending = true
                    }
                } catch (e: Exception) {
                    // Errors are ignored
                    e.message
                }
            }
            // 45s connect timeout: resets "connecting" state if start_success never arrives
            3 -> {
                delay(45_000L)
                // connectionState is checked again after this call returns, so the reset reflects
                // the state after both the delay and the wait.
                viewModel.awaitConnectSeries { viewModel.connectionState.value == "connecting" }
                if (viewModel.connectionState.value == "connecting") {
                    Log.w("com.dalrinia.vpn.site", "Connect timeout (45000ms): start_success never received, resetting")
                    // The failure is recorded before the state changes, while connectionState
                    // still reads "connecting".
                    com.dalrinia.vpn.handler.ConnectOutcomeTracker.onFailure(viewModel.getApplication<android.app.Application>(), "tunnel_start_fail", "tunnel")
                    viewModel.connectionState.value = "disconnected"
                    viewModel.vpnActive.value = false
                    viewModel.showOtherVpnNotice()
                }
            }
            // 10s disconnect timeout: forces disconnected state if service never reports stop
            4 -> {
                delay(10_000L)
                if (viewModel.connectionState.value == "disconnecting") {
                    Log.w("com.dalrinia.vpn.site", "Disconnect timeout (10000ms): service did not report stop, forcing UI reset")
                    viewModel.vpnActive.value = false
                    viewModel.connectionState.value = "disconnected"
                    // Unlike the connect timeout, this path also clears failoverActive and stops
                    // failover monitoring, so a forced reset leaves no switch in progress.
                    viewModel.failoverActive.value = false
                    com.dalrinia.vpn.handler.AutoFailoverManager.stopMonitoring()
                    try {
                        val app = viewModel.getApplication<android.app.Application>() as AngApplication
                        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Notifications 1 and 2 are cancelled by id. A failure here is only
                        // logged, and the state reset above stands either way.
                        nm.cancel(1)
                        nm.cancel(2)
                    } catch (e: Exception) {
                        Log.e("com.dalrinia.vpn.site", "Failed to cancel stale notifications", e)
                    }
                }
            }
            // 15s switching timeout: clears failoverActive if start_success never arrives
            else -> {
                delay(15_000L)
                viewModel.awaitConnectSeries { viewModel.failoverActive.value == true }
                if (viewModel.failoverActive.value == true) {
                    Log.w("com.dalrinia.vpn.site", "Switching timeout (15000ms): start_success never received, resetting")
                    viewModel.failoverActive.value = false
                    // A tunnel that is still up (vpnActive true) keeps its connectionState; null
                    // and false both count as not active and reset it to "disconnected".
                    if (viewModel.vpnActive.value != true) {
                        viewModel.connectionState.value = "disconnected"
                    }
                }
            }
        }
    }
}
