/*
 * Waits half a second, clears the pending-reload flag and refreshes the bypass zones on the main
 * thread; resetZones refreshes at once.
 */
package app.core

import kotlinx.coroutines.Dispatchers
import com.dalrinia.vpn.ui.BypassZonesActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun BypassZonesActivity.resetZones() {
    BypassZonesActivity.refreshZones(this)
}

suspend fun BypassZonesActivity.reloadZones() {
    delay(500L)
    reloadScheduled = false
    withContext(Dispatchers.Main) {
        BypassZonesActivity.refreshZones(this@reloadZones)
    }
}
