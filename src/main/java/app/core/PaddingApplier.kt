/*
 * Applies system-bar insets as padding, preferring the EdgeInsets overrides whenever they are
 * positive. The bottom extra is the bottom inset plus baseShare. With an ad bar, the view's first
 * child takes that extra and the view keeps zero bottom padding. Otherwise the view takes the
 * extra directly.
 */
package app.core

import android.view.View
import android.view.ViewGroup

/**
 * Applies the top inset and the bottom inset plus share padding. When the view
 * holds a scrolling child, the bottom part goes to that child instead.
 */
internal class PaddingApplier(
    private val sysTop: Int,
    private val sysBot: Int,
    private val baseShare: Int,
    private val lastAppliedExtraBottom: IntHolder,
    private val binding: View,
    private val hasAdBar: Boolean,
) : Runnable {
    override fun run() {
        val _t = if (EdgeInsets.sysTopOverride > 0) EdgeInsets.sysTopOverride else sysTop
        val _bot = if (EdgeInsets.sysBotOverride > 0) EdgeInsets.sysBotOverride else sysBot
        val extraBottom = _bot + baseShare

        val scrollList = if (hasAdBar) (binding as ViewGroup).getChildAt(0) else null

        if (scrollList != null) {
            if (binding.paddingTop != _t || binding.paddingBottom != 0) binding.setPadding(binding.paddingLeft, _t, binding.paddingRight, 0)
            // The child may already carry its own bottom padding, so the previously applied extra
            // is subtracted before the new one is added. Example: padding 40 with last extra 30
            // and new extra 50 becomes 60.
            if (lastAppliedExtraBottom.value != extraBottom) {
                scrollList.setPadding(scrollList.paddingLeft, scrollList.paddingTop, scrollList.paddingRight,
                    scrollList.paddingBottom - lastAppliedExtraBottom.value + extraBottom)
                lastAppliedExtraBottom.value = extraBottom
            }
        } else {
            if (binding.paddingTop != _t || binding.paddingBottom != extraBottom) binding.setPadding(binding.paddingLeft, _t, binding.paddingRight, extraBottom)
        }

    }
}
