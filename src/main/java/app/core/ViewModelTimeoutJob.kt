package app.core

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * Background jobs of [MainViewModel], selected by [timeoutKind]: heartbeat, protection sync,
 * IP info fetch and the connect, disconnect and switching timeouts.
 */
class ViewModelTimeoutJob(
    private val viewModel: MainViewModel,
    private val timeoutKind: Int,
) {
    suspend fun run() {
        // Any value other than 0 to 4, including negatives, runs the switching timeout.
        when (timeoutKind) {
            // Sends the device heartbeat if needed
            0 -> {
                com.dalrinia.vpn.handler.DeviceHeartbeat.sendIfNeeded(viewModel.e())
            }
            // Protection sync after connecting
            1 -> {
                com.dalrinia.vpn.handler.ProtectionSync.onConnected(viewModel.e())
            }
            // Fetches IP info and marks reconnectPending
            2 -> {
                try {
                    val ipInfo = com.dalrinia.vpn.subscription.ApiService.getIPInfo()
                    // A null result leaves initLive and reconnectPending unchanged.
                    if (ipInfo != null) {
                        viewModel.initLive.k(ipInfo)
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
                // The state is checked only after waitForConnectWindow returns, so 45 s is a
                // minimum, not an exact deadline.
                viewModel.waitForConnectWindow(ConnectWindowAction(viewModel, 0))
                // Any state other than "connecting" means the attempt already resolved, and the
                // timeout does nothing.
                if (viewModel.connectionState.d() == "connecting") {
                    Log.w("com.dalrinia.vpn.site", "Connect timeout (45000ms): start_success never received, resetting")
                    com.dalrinia.vpn.handler.ConnectOutcomeTracker.onFailure(viewModel.e(), "tunnel_start_fail", "tunnel")
                    viewModel.connectionState.j("disconnected")
                    viewModel.vpnActive.j(false)
                    viewModel.showOtherVpnNotice()
                }
            }
            // 10s disconnect timeout: forces disconnected state if service never reports stop
            4 -> {
                delay(10_000L)
                // Unlike the connect and switching timeouts, there is no window wait; the check
                // happens right after 10 s.
                if (viewModel.connectionState.d() == "disconnecting") {
                    Log.w("com.dalrinia.vpn.site", "Disconnect timeout (10000ms): service did not report stop, forcing UI reset")
                    viewModel.vpnActive.j(false)
                    viewModel.connectionState.j("disconnected")
                    viewModel.failoverActive.j(false)
                    com.dalrinia.vpn.handler.AutoFailoverManager.stopMonitoring()
                    try {
                        // A failed cast is caught below like a notification error; the UI reset
                        // above has already been applied either way.
                        val app = viewModel.e() as AngApplication
                        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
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
                viewModel.waitForConnectWindow(ConnectWindowAction(viewModel, 1))
                // Only true triggers the reset; null counts as not switching.
                if (viewModel.failoverActive.d() == true) {
                    Log.w("com.dalrinia.vpn.site", "Switching timeout (15000ms): start_success never received, resetting")
                    viewModel.failoverActive.j(false)
                    // If the VPN is still reported active, connectionState is left as is.
                    if (viewModel.vpnActive.d() != true) {
                        viewModel.connectionState.j("disconnected")
                    }
                }
            }
        }
    }
}
