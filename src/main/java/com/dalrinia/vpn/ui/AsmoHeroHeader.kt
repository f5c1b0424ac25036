package com.dalrinia.vpn.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.dalrinia.vpn.site.R

/** Hero header of the lifecycle screens: the brand picture, centred; [showLogo] shows or hides it. */
class AsmoHeroHeader(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val logo = ImageView(context).apply {
        setImageResource(R.drawable.leopard_light_still)
        adjustViewBounds = true
        val size = (96 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(size, size, Gravity.CENTER)
    }

    var showLogo: Boolean = false
        set(value) { field = value; logo.visibility = if (value) VISIBLE else GONE }

    init { addView(logo); logo.visibility = GONE }
}
