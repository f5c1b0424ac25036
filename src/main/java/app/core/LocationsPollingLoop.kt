package app.core

import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.ui.VpnLocationActivity
import kotlinx.coroutines.delay

// Reloads the locations periodically for as long as the loader reports true.
suspend fun pollLocations(activity: VpnLocationActivity) {
    // The first call passes true; polling stops once a call returns false.
    var active = VpnLocationActivity.setScreenActive(activity, true)
    while (active) {
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        delay(ClientPolicy.INSTANCE.locationsScreenPollSec * 1000L)
        active = VpnLocationActivity.setScreenActive(activity, false)
    }
}
