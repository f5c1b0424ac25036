package app

import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.VpnFragment

/**
 * UI steps of [VpnFragment]: kind 0 scrolls to the top; kind 1 without a value brings the update
 * banner into view under the brand glow; kind 1 with a value shows that download progress (percent).
 */
class VpnFragmentRunnable(private val fragment: VpnFragment, private val value: Int?, private val kind: Int) : Runnable {
    constructor(fragment: VpnFragment, kind: Int) : this(fragment, null, kind)

    override fun run() {
        val b = fragment.binding ?: return
        when {
            kind == 0 -> b.scrollView.scrollTo(0, 0)
            value == null -> {
                b.scrollView.smoothScrollTo(0, b.cardUpdateBanner.top)
                b.brandGlow.animate().alpha(1f).setDuration(450L).start()
            }
            else -> {
                b.progressBar.visibility = View.VISIBLE
                b.progressBar.progress = value
                b.statusText.text = fragment.getString(R.string.update_downloading, value)
            }
        }
    }
}
