/*
 * Waits two seconds after a network change, then reports tunnel health on the main thread.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.handler.AutoFailoverManager.checkConnectionHealth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun checkHealthAfterNetworkChange() {
    delay(2000)
    // A null health result means there is nothing to report.
    val isHealthy = checkConnectionHealth() ?: return
    withContext(Dispatchers.Main) { notifyConnectionStatus(isHealthy) }
}
