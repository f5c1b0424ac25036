package app

import app.core.ConnectButton
import com.dalrinia.vpn.ui.VpnFragment

/** [VpnFragment]'s small actions: 0 builds the connect handler, 3 (connect button tap) pulses the hero, 4 (hero tap) taps the connect button. */
class VpnFragmentAction(private val fragment: VpnFragment, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> ConnectButton(fragment, fragment.viewModel, fragment.activityLauncher)
        3 -> fragment.binding?.leopardHeroVpn?.startPulseAnimation() ?: Unit
        else -> fragment.binding?.connectButton?.performClick() ?: Unit
    }
}
