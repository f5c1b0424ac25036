package com.dalrinia.vpn.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** True when [this] or a view inside it is a TextView showing [text]. */
fun View.showsText(text: String): Boolean =
    (this is TextView && this.text.toString().contains(text)) ||
        (this is ViewGroup && (0 until childCount).any { getChildAt(it).showsText(text) })

/** Lays the list out and taps the row that shows [text]. */
fun RecyclerView.clickRow(text: String) {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, 20000)
    val row = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.showsText(text) } ?: throw AssertionError("no row shows $text")
    row.performClick()
}
