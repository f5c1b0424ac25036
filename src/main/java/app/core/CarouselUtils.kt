package app.core

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Wiring and filling of the home rails. */
internal object CarouselUtils {
    fun setup(recycler: RecyclerView, adapter: HomeCardAdapter) {
        recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = adapter
        // The adapter sizes its tiles from the rail's height.
        adapter.recyclerView = recycler
    }

    /** An empty rail hides its container. */
    fun submit(recycler: RecyclerView, container: FrameLayout, adapter: HomeCardAdapter, cards: List<HomeCardModel>) {
        adapter.submitItems(cards)
        container.visibility = if (cards.isEmpty()) View.GONE else View.VISIBLE
        if (cards.isNotEmpty()) recycler.scrollToPosition(0)
    }
}
