package app.core

import android.content.Context
import com.dalrinia.vpn.handler.StuckConfigRecovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on a connect tap: tries to recover a stuck configuration and, unless recovery switched
 * the configuration or found it already running, shows the result on the main thread.
 */
class StuckConnectRecoveryJob(
    private val context: Context,
    private val vpnController: ConnectButton
) {
    suspend fun run() {
        var outcome: StuckConfigRecovery.Outcome? = null
        try {
            outcome = StuckConfigRecovery.recoverIfStuck(context, "connect_tap")
        } catch (_: Throwable) {
            // A failed recovery counts as no outcome.
        }
        if (outcome == StuckConfigRecovery.Outcome.SWITCHED ||
            outcome == StuckConfigRecovery.Outcome.ALREADY_RUNNING
        ) {
            return
        }
        val selectedBundleSnapshot = try {
            StuckConfigRecovery.isSelectedBundle()
        } catch (_: Throwable) {
            false
        }
        withContext(Dispatchers.Main) {
            showRecoveryResult(
                selectedBundleSnapshot,
                vpnController,
                outcome,
                context
            )
        }
    }

    companion object {
        suspend fun recover(context: Context, vpnController: ConnectButton) = StuckConnectRecoveryJob(context, vpnController).run()
    }
}

/**
 * The button was set to "connecting" before the recovery and falls back here. A refreshed personal
 * config says so; a recovery that left the bundle selected says no server is available.
 */
private fun showRecoveryResult(selectedBundle: Boolean, button: ConnectButton, outcome: StuckConfigRecovery.Outcome?, context: Context) {
    button.viewModel.connectionState.value = "disconnected"
    when {
        outcome == StuckConfigRecovery.Outcome.REFRESHED -> ToastHelper.show(context, com.dalrinia.vpn.site.R.string.tt_repair_personal_resumed)
        selectedBundle -> ToastHelper.show(context, com.dalrinia.vpn.site.R.string.no_servers_available)
    }
}
