package app

import androidx.lifecycle.Observer
import com.dalrinia.vpn.ui.VpnFragment

/** Kind 1: new usage stats; the subscription card and the connected glow follow (limits may have changed). */
class FragmentObserver(private val fragment: VpnFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        if (fragment.binding == null) return
        fragment.renderSubscriptionState()
        fragment.updateConnectButtonAlpha(fragment.viewModel.connectionState.value == "connected")
    }
}
