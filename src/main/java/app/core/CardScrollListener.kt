package app.core

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.vpn.ui.HomeFragment

/** Moves the selected page dot of the home server cards along with the scroll. */
class CardScrollListener(val fragment: HomeFragment, val kind: Int) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val page = lm.findFirstCompletelyVisibleItemPosition()
        if (page < 0) return
        val dots = fragment.binding?.layoutDots ?: return
        for (i in 0 until dots.childCount) dots.getChildAt(i).isSelected = i == page
    }
}
