/*
 * Resets the shared failure count when a network appears or is lost; a new network also replaces
 * any pending delayed health check with a fresh one.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.handler.AutoFailoverManager.consecutiveFailures
import com.dalrinia.vpn.handler.AutoFailoverManager.networkChangeJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Network change callback - notified when the connection changes
 */
private class NetworkChangeCallback : android.net.ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: android.net.Network) {
        consecutiveFailures = 0
        networkChangeJob?.cancel()
        networkChangeJob = CoroutineScope(Dispatchers.IO).launch { checkHealthAfterNetworkChange() }
    }

    override fun onLost(network: android.net.Network) {
        consecutiveFailures = 0
        // Losing the network cancels the pending check without starting another.
        networkChangeJob?.cancel()
    }
}
