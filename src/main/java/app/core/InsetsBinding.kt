package app.core

import android.view.View

/**
 * Applies a sheet's insets: the main screen's header and footer space (EdgeInsets) when published,
 * else the given top and bottom insets. Run once and again from EdgeInsets.bindings.
 */
class InsetsBinding(
    val view: View,
    private val applier: (Int, Int) -> Any?,
    private val topInset: Int,
    private val bottomInset: Int,
) : () -> Unit {
    override fun invoke() {
        val top = if (EdgeInsets.lastBottom > 0) EdgeInsets.lastBottom else topInset
        val bottom = if (EdgeInsets.lastOffset > 0) EdgeInsets.lastOffset else bottomInset
        applier(top, bottom)
    }
}
