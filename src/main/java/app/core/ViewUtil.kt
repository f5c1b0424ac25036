package app.core

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner

object ViewUtil {
    /** Pads the bottom of [view] by the system gesture area, so its end is not under the gesture bar. */
    fun applyGestureBlockPadding(owner: LifecycleOwner, view: View) {
        val base = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemGestures() or WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, base + bottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
