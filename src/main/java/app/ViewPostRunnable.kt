package app

import androidx.core.widget.NestedScrollView

/** A step posted to a scroll view; kind 1 scrolls it to the top. */
class ViewPostRunnable(private val scroll: NestedScrollView, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) scroll.scrollTo(0, 0)
    }
}
