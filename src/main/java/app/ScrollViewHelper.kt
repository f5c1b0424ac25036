package app

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleOwner

/** Edge to edge: the scroll view's bottom padding grows by the system bars, so its end is not hidden under them. */
object ScrollViewHelper {
    fun attach(owner: LifecycleOwner, scroll: NestedScrollView) {
        val bottom = scroll.paddingBottom
        scroll.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }
        ViewCompat.requestApplyInsets(scroll)
    }
}
