package com.dalrinia.vpn.ui.gift

import android.widget.TextView
import app.core.applyBoxToTextView
import app.core.layoutCard
import com.dalrinia.vpn.subscription.GiftBox
import com.google.android.material.card.MaterialCardView

/** Sizes a gift card face to its artwork and places the code plate on it. */
object GiftCardFaceLayout {
    /** Card proportions of the static tile, used when the artwork gives no ratio. */
    private const val DEFAULT_ASPECT = 400f / 252f

    fun layoutFace(card: MaterialCardView, plate: TextView?, artAspectRatio: Float?, codeBox: GiftBox?) {
        val width = card.width
        // Not measured yet: nothing to place.
        if (width <= 0) return
        val ratio = artAspectRatio ?: DEFAULT_ASPECT
        if (plate == null || codeBox == null) {
            // Without a box the plate goes to the fixed spot of the static tile.
            if (plate != null) layoutCard(card, plate, width, ratio)
            else card.layoutParams = card.layoutParams.apply { height = (width / ratio).toInt() }
            return
        }
        val height = (width / ratio).toInt()
        card.layoutParams = card.layoutParams.apply { this.height = height }
        applyBoxToTextView(plate, codeBox, width, height, 0.08f)
    }
}
