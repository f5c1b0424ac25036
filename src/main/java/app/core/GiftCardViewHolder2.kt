/*
 * Shows one gift card in a list and sizes the card to aspectRatio within the item. Every layout
 * change reruns updateCardSize, which does nothing until aspectRatio is set.
 */
package app.core

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.vpn.site.R
import com.google.android.material.card.MaterialCardView

internal class GiftCardViewHolder2(
    view: View,
    val onCardClicked: (HomeCardModel) -> Any?,
    val cardActions: (String) -> Unit,
) : RecyclerView.ViewHolder(view) {
    val cardView: MaterialCardView = view.findViewById(R.id.giftCardRoot)
    val artView: ImageView = view.findViewById(R.id.ivGiftArt)
    var aspectRatio: Float? = null

    init {
        view.findViewById<TextView>(R.id.tvGiftPlate).visibility = View.GONE
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateCardSize() }
    }

    fun updateCardSize() {
        val ratio = aspectRatio ?: return
        val params = cardView.layoutParams as FrameLayout.LayoutParams
        val maxW = itemView.width - params.marginStart - params.marginEnd
        val maxH = itemView.height
        if (maxW <= 0 || maxH <= 0) return
        // Height fills the item first, and if the resulting width is too wide, width is capped and
        // height is derived from it. Example: maxH 200 and ratio 1.5 give w 300; with maxW 250, w
        // becomes 250 and h round(166.7) = 167.
        var w = Math.round(maxH * ratio)
        var h = maxH
        if (w > maxW) {
            w = maxW
            h = Math.round(maxW / ratio)
        }
        // Params are reassigned only when they differ, because setting them requests a new layout,
        // which would fire the listener again.
        if (params.width != w || params.height != h || params.gravity != Gravity.CENTER_VERTICAL or Gravity.START) {
            params.width = w
            params.height = h
            params.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            cardView.layoutParams = params
        }
    }
}
