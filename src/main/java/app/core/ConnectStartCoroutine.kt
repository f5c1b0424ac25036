/*
 * Runs one connect attempt: it waits for a network, runs the entry race and re-checks whether the
 * device is offline, then gives up if a newer attempt has taken over, the user cancelled or no
 * network is reachable. Otherwise it refreshes the net lists, records whether the start was auto
 * or manual, and starts the VPN service. If the start throws, the series is ended and the view
 * model returns to "disconnected" through the auto or manual failure path.
 */
package app.core

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.ConnectTriggerHint
import com.dalrinia.vpn.handler.EntryRace
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.handler.VpnNetLists
import com.dalrinia.vpn.viewmodel.MainViewModel

private const val TAG = "com.dalrinia.vpn.site"

suspend fun connectStart(
    gen: ConnectSeries, ctx: Context, stillCurrent: () -> Boolean,
    attempt: Long, vm: MainViewModel, autoTrigger: Boolean
) {
    val online = gen.holdForNetwork(ctx, stillCurrent)
    var offlineProbe = false
    if (online) {
        EntryRace.beforeManualConnect(ctx)
        offlineProbe = gen.deviceOffline(ctx)
    }
    // The device still looks offline after the entry race: wait for the network once more.
    val reachable = if (offlineProbe) gen.holdForNetwork(ctx, stillCurrent) else online

    // These checks come after both network waits, since a newer press or a cancel can arrive while
    // waiting.
    if (!gen.isCurrentGeneration(attempt)) {
        Log.w(TAG, "a newer press took over — not starting")
        return
    }
    if (vm.cancelRequested) {
        Log.w(TAG, "cancelled during the probe — not starting")
        return
    }
    if (!reachable) {
        // Only a "connecting" state is reset here; any other state is left as it is.
        if (vm.connectionState.value != "connecting") {
            return
        }
        vm.resetConnectAttempt()
        vm.connectionState.value = "disconnected"
        vm.handleNoNetwork()
        return
    }
    VpnNetLists.refreshBeforeConnect(ctx)
    // Currency is checked again after the refresh, just before the service starts.
    if (!stillCurrent()) {
        Log.w(TAG, "superseded during the net-lists refresh — not starting")
        return
    }
    ConnectTriggerHint.INSTANCE.set(if (autoTrigger) "auto" else "manual")
    // runCatching turns a thrown start into the failure branch instead of letting it escape
    // connectStart.
    runCatching { V2RayServiceManager.startVService(ctx) }.onFailure { e ->
        Log.w(TAG, "the start was refused: ${e.javaClass.simpleName}")
        ConnectOutcomeTracker.onFailure(ctx, "tunnel_start_fail", "tunnel")
        gen.end(ctx, "stopped", "start_refused")
        vm.resetConnectAttempt()
        vm.connectionState.value = "disconnected"
        if (autoTrigger) {
            vm.onAutoConnectFailed()
        } else {
            MainViewModel.onManualConnectFailed(vm)
        }
    }
}
