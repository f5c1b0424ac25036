/*
 * Binds one gift card row and sizes its card to the aspect ratio of the gift's tile. A
 * layout-change listener reruns applyAspectRatio each time the row has a nonzero width, reading
 * the GiftCard held in bound. Nothing is resized until bound is set. With a usable ratio, the card
 * is fitted inside the row and the status label follows the tile's status box. Otherwise the card
 * fills the row and the label takes a fixed corner style.
 */
package app.core

import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.AutoSizeableTextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.GiftCard
import com.google.android.material.card.MaterialCardView
import kotlin.math.roundToInt

/**
 * ViewHolder for a single gift card.
 */
internal class GiftCardViewHolder(
    itemView: View,
    val onCardClicked: (HomeCardModel) -> Any?,
) : RecyclerView.ViewHolder(itemView) {

    val card: MaterialCardView = itemView.findViewById(R.id.giftCardRoot)
    val image: ImageView = itemView.findViewById(R.id.ivGiftArt)
    val statusText: TextView = itemView.findViewById(R.id.tvGiftPlate)
    val inviteProgress: ProgressBar = itemView.findViewById(R.id.pbGiftInvite)
    val inviteBtn: TextView = itemView.findViewById(R.id.tvGiftInviteBtn)

    /**
     * Gift whose tile drives sizing. While it is null, applyAspectRatio returns at once.
     */
    var bound: GiftCard? = null

    init {
        // Fires after every layout pass. A pass with zero width is skipped because no fit can be
        // computed from it.
        itemView.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            if (right - left != 0) applyAspectRatio()
        }
    }

    fun applyAspectRatio() {
        val g = bound ?: return
        val t = g.tile
        // A missing tile, or a ratio outside the open range 0.3 to 5.0, becomes null and takes the
        // fill-the-row path.
        val ar = t?.aspectRatio
            ?.takeIf { it > 0.3 && it < 5.0 }
            ?.toFloat()
        val lp = card.layoutParams as FrameLayout.LayoutParams
        if (ar == null) {
            // Layout params are reassigned only when they differ. Assigning layoutParams requests
            // a new layout, and this code runs from a layout listener.
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                card.layoutParams = lp
            }
            styleFallbackText()
            return
        }
        // The available width leaves out the card's start and end margins. The available height is
        // the row's full height.
        val parentW = itemView.width - lp.marginStart - lp.marginEnd
        val parentH = itemView.height
        if (parentW <= 0 || parentH <= 0) return
        // Fit by height first; fall back to fitting by width when too wide.
        var cardW = (parentH * ar).roundToInt()
        var cardH = parentH
        // Example: parentH 200 and ar 1.6 give cardW 320. If parentW is 300, cardW becomes 300 and
        // cardH becomes 300 / 1.6 = 187.5, rounded to 188.
        if (cardW > parentW) {
            cardW = parentW
            cardH = (parentW / ar).roundToInt()
        }
        if (lp.width != cardW || lp.height != cardH || lp.gravity != Gravity.START or Gravity.CENTER_VERTICAL) {
            lp.width = cardW
            lp.height = cardH
            lp.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            card.layoutParams = lp
        }
        // The label is placed against the computed card size rather than the row's size.
        val box = t?.statusBox
        if (box != null) {
            applyBoxToTextView(statusText, box, cardW, cardH, 0f)
        } else {
            styleFallbackText()
        }
    }

    /**
     * Fallback path for gifts without a status box. Pins the label to 14dp
     * inset from the card's lower-left corner at 10-13sp, transparent
     * background.
     */
    private fun styleFallbackText() {
        val v = statusText
        val d = itemView.resources.displayMetrics.density
        (v.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.START or Gravity.BOTTOM
            // The 14dp inset is converted to pixels by density and truncated. At density 2.75 it
            // becomes 38px.
            val m = (14 * d).toInt()
            lp.setMargins(m, m, m, m)
            // marginStart and marginEnd are set as well, because relative margins take precedence
            // over the left and right values set just above.
            lp.marginStart = m
            lp.marginEnd = m
            v.layoutParams = lp
        }
        v.background = null
        v.setPadding(0, 0, 0, 0)
        v.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        v.setTextColor(0xFFFFFFFF.toInt())
        v.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // From API 27 auto-sizing goes through ApiCompat. Older versions use the AndroidX
        // AutoSizeableTextView interface with a 1sp step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ApiCompat.setAutoSizeUniform(v, 10, 13, 2)
        } else if (v is AutoSizeableTextView) {
            v.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2)
        }
    }

    /**
     * premiumDaysText returns null for null, zero or negative days. Otherwise the count both picks
     * the plural form and fills the text.
     */
    companion object {
        /** "N days of Premium" for a gift's reward, or null when it carries no days. */
        @JvmStatic
        fun premiumDaysText(resources: Resources, days: Int?): String? =
            days?.takeIf { it > 0 }?.let { resources.getQuantityString(R.plurals.gift_premium_days, it, it) }
    }
}
