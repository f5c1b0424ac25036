/*
 * Shows a dismissible overlay announcing a region change each time a country code is emitted. emit
 * cancels the job left by the previous emission and replaces any existing overlay found by tag. It
 * then builds a dimmed full-screen scrim holding a card with a flag and a localized title, fades
 * both in, and launches a new job. The Ref.ObjectRef holder carries that job from one emission to
 * the next.
 */
package app.core

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.SimpleConnectActivity
import java.io.Serializable
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Kind 1 shows the region overlay for a country code (source holds the running fade job, delegate
 * is the activity, action the scope).
 */
class RegionChangedOverlay private constructor(
    private val source: Any?,
    private val delegate: Any?,
    private val action: Any?,
    private val kind: Int,
) : FlowCollector<Any?> {

    constructor(source: Serializable, delegate: Any?, action: Any?, kind: Int) : this(source as Any?, delegate, action, kind)

    override suspend fun emit(value: Any?) {
        val activity: SimpleConnectActivity
        val root: ViewGroup
        // The when has only an else branch, so every kind builds the overlay.
        when (kind) {
            else -> {
                val code = value as String
                @Suppress("UNCHECKED_CAST")
                val holder = source as Ref.ObjectRef<Job?>
                // Cancels the job started by the previous emission, if any, before a new one
                // replaces it.
                holder.element?.cancel(null)
                activity = delegate as SimpleConnectActivity
                root = activity.findViewById<ViewGroup>(android.R.id.content)
                val tag = "region_changed_overlay"
                // Removing any overlay with the same tag keeps only one tagged overlay in the
                // content view.
                root.findViewWithTag<View>(tag)?.let {
                    root.removeView(it)
                }
                val density = activity.resources.displayMetrics.density
                val overlay = FrameLayout(activity)
                overlay.tag = "region_changed_overlay"
                // Alpha 89 of 255 gives a black scrim at about 35 percent opacity.
                overlay.setBackgroundColor(Color.argb(89, 0, 0, 0))
                overlay.isClickable = true
                // Tapping the scrim detaches it from whatever parent holds it at that moment.
                overlay.setOnClickListener { (overlay.parent as? ViewGroup)?.removeView(overlay) }
                overlay.alpha = 0f
                val card = LinearLayout(activity)
                card.orientation = LinearLayout.VERTICAL
                card.gravity = Gravity.CENTER_HORIZONTAL
                // Sizes are dp multiplied by density and truncated; at density 2.75, 28 dp becomes
                // 77 px and 22 dp becomes 60 px.
                val horizontalPadding = (28 * density).toInt()
                val verticalPadding = (22 * density).toInt()
                card.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                val shape = GradientDrawable()
                shape.setCornerRadius((18 * density).toInt().toFloat())
                shape.setColor(activity.getColor(R.color.pw_surface))
                card.background = shape
                card.elevation = (16 * density).toInt().toFloat()
                // The empty listener makes the card consume its own taps, so tapping the card does
                // not reach the scrim and dismiss it.
                card.setOnClickListener { }
                card.scaleX = 0.9f
                card.scaleY = 0.9f
                val flagView = TextView(activity)
                val upper = code.uppercase()
                // Each letter maps to its Unicode regional indicator symbol, and a pair of them
                // renders as a flag; for "de", D and E become U+1F1E9 and U+1F1EA. Codes that are
                // not exactly two letters A to Z get no flag.
                val flag = if (upper.length == 2 && upper.all { it in 'A'..'Z' }) {
                    String(Character.toChars(0x1F1E6 - 'A'.code + upper[0].code)) +
                        String(Character.toChars(0x1F1E6 - 'A'.code + upper[1].code))
                } else {
                    ""
                }
                flagView.text = flag
                flagView.textSize = 44f
                flagView.gravity = Gravity.CENTER
                card.addView(flagView)
                val titleView = TextView(activity)
                val titleLocales = AppCompatDelegate.getApplicationLocales()
                // Uses the first app-selected locale, falling back to the system default when none
                // is set.
                val titleLocale = (if (titleLocales.isEmpty) null else titleLocales[0]) ?: Locale.getDefault()
                val countryName = Locale("", code).getDisplayCountry(titleLocale)
                // When the platform has no name for the code, or returns the code itself, the raw
                // code is shown instead.
                val displayName = if (countryName.isBlank() || countryName.equals(code, true)) code else countryName
                titleView.text = activity.getString(R.string.region_changed_title, displayName)
                titleView.textSize = 17f
                titleView.setTypeface(titleView.typeface, Typeface.BOLD)
                titleView.setTextColor(activity.getColor(R.color.pw_text_primary))
                titleView.gravity = Gravity.CENTER
                titleView.setPadding(0, (10 * density).toInt(), 0, 0)
                card.addView(titleView)
                // Centered with 32 dp side margins.
                val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                lp.leftMargin = (32 * density).toInt()
                lp.rightMargin = lp.leftMargin
                overlay.addView(card, lp)
                val host = root
                // The scrim covers the whole content view.
                host.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Repeats the title lookup so screen readers hear the same text.
                val announceLocales = AppCompatDelegate.getApplicationLocales()
                val announceLocale = (if (announceLocales.isEmpty) null else announceLocales[0]) ?: Locale.getDefault()
                val announcement = Locale("", code).getDisplayCountry(announceLocale)
                val announceName = if (announcement.isBlank() || announcement.equals(code, true)) code else announcement
                overlay.announceForAccessibility(activity.getString(R.string.region_changed_title, announceName))
                overlay.animate().alpha(1f).setDuration(250L).start()
                card.animate().scaleX(1f).scaleY(1f).setDuration(250L).start()
                // Storing the job in the holder lets the next emission cancel it.
                holder.element = (action as CoroutineScope).launch {
                    SuspendActions(overlay, null, 13).invoke(this)
                }
            }
        }
    }
}
