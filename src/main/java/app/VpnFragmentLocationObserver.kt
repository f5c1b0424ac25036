package app

import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.ui.VpnFragment

/** The location list changed: the location row and bypass indicator are redrawn on the UI thread. */
class VpnFragmentLocationObserver(private val fragment: VpnFragment) : VpnLocationStore.Observer {
    override fun onLocationsChanged() {
        fragment.activity?.runOnUiThread { if (fragment.binding != null) fragment.refreshBypassState() }
    }
}
