package app.core

import com.dalrinia.vpn.ui.VpnStatusBarView
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each connection status of [ConnectionStatusStore] on a status bar. [serverId] is the server
 * selected when the watch started; [kind] is the caller's collector kind (3).
 */
class LabelCollector(val serverId: String, val kind: Int, private val view: VpnStatusBarView) :
    FlowCollector<ConnectionStatusStore.Status> {
    override suspend fun emit(value: ConnectionStatusStore.Status) {
        view.status = value.state
        view.statusText = value.text
        view.updateColors()
        view.invalidate()
    }
}
