package app

import android.view.View
import com.dalrinia.vpn.ui.VpnFragment

/** The connect tab's periodic refresh (kind 28): subscription card, glow and progress follow the live state, then it re-posts itself. */
class AppRunnable(private val fragment: VpnFragment, private val kind: Int) : Runnable {
    override fun run() {
        if (fragment.binding == null || fragment.isHidden) return
        val connected = fragment.viewModel.connectionState.value == "connected"
        fragment.renderSubscriptionState()
        fragment.updateConnectButtonAlpha(connected)
        if (connected) fragment.binding?.layoutProgressBar?.visibility = View.INVISIBLE
        fragment.handler.postDelayed(this, fragment.refreshIntervalMs)
    }
}
