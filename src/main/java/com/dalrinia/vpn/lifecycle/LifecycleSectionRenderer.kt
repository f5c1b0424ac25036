/*
 * Turns lifecycle screen sections into Android views, one section per call to render, which picks
 * a builder from the section's type string and then lets styled apply optional per-section
 * overrides. Section text first goes through LifecyclePlaceholders with the params map, and
 * unresolved placeholders are only logged. Sizes come from dp and tv, both multiplied by the scale
 * factor, so one scale value shrinks or grows a whole screen. Buttons and choice items report taps
 * through the listener. A styled text view may also start a repeating flip animation posted on the
 * main looper.
 */
package com.dalrinia.vpn.lifecycle

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.AsmoHeroHeader

/**
 * screenId appears in log messages and selects the progress tint. params feeds placeholder
 * substitution and the usedPct value read by progress.
 */
class LifecycleSectionRenderer(
    private val context: android.content.Context,
    private val screenId: String,
    private val params: Map<String, Any?>?,
    val listener: Listener,
    private val scale: Float = 1f,
) {
    interface Listener {
        fun onButton(action: String?, primary: Boolean)
        fun onChoiceSelected(value: String, label: String)
    }

    private val density = context.resources.displayMetrics.density

    /**
     * Multiplies by both display density and scale, then truncates, so density 2.625 with scale 1
     * turns dp(5) into 13 pixels rather than 13.125.
     */
    private fun dp(v: Int) = (v * density * scale).toInt()

    private val colorText = context.getColor(R.color.theme_fg)
    private val colorSubtle = context.getColor(R.color.theme_fg_subtle)
    private val colorSurface = context.getColor(R.color.theme_surface_card)
    private val colorGreen = android.graphics.Color.parseColor("#34C759")
    private val colorButtonGreen = android.graphics.Color.parseColor("#2E5D3A")
    private val colorGreenText = context.getColor(R.color.theme_green_text)
    private val colorDanger = context.getColor(R.color.asmo_danger)
    private val colorDangerText = context.getColor(R.color.asmo_danger_text)
    private val colorAccent = context.getColor(R.color.asmo_accent_light)
    private val colorSecondaryBtn = context.getColor(R.color.theme_surface_button2)

    /**
     * Keeps the color's RGB and replaces only its alpha. The value 36 used for callout and warn
     * backgrounds is about 14% opacity.
     */
    private fun tint(color: Int, alpha: Int): Int =
        android.graphics.Color.argb(
            alpha,
            android.graphics.Color.red(color),
            android.graphics.Color.green(color),
            android.graphics.Color.blue(color),
        )

    /**
     * A true wrap flag gives a MATCH_PARENT width and a false one gives WRAP_CONTENT. Height
     * defaults to WRAP_CONTENT.
     */
    private fun lp(wrap: Boolean, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(
            if (wrap) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            height,
        )

    /**
     * A null text becomes empty and size is multiplied by scale. Every view built here gets
     * LinearLayout params, which the section builders below cast back to LinearLayout.LayoutParams
     * to set margins.
     */
    private fun tv(text: String?, size: Float, color: Int, bold: Boolean = false, align: Int = Gravity.START) =
        TextView(context).apply {
            this.text = text ?: ""
            setTextColor(color)
            textSize = size * scale
            gravity = align
            if (bold) setTypeface(typeface, Typeface.BOLD)
            layoutParams = lp(true)
        }

    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    /**
     * Names are matched case-insensitively. Strings starting with # are parsed as hex, and a
     * malformed one yields null, so callers keep the current color instead of failing.
     */
    private fun resolveColor(name: String?): Int? = when (name?.lowercase()) {
        "white" -> colorText
        "muted" -> colorSubtle
        "accent" -> colorAccent
        "yellow" -> context.getColor(R.color.theme_yellow)
        "warn" -> context.getColor(R.color.theme_warn)
        "danger" -> colorDanger
        else -> if (name?.startsWith("#") == true) try {
            android.graphics.Color.parseColor(name)
        } catch (_: Exception) {
            null
        } else null
    }

    /**
     * An unknown or null name returns null, which leaves the view's gravity untouched.
     */
    private fun resolveAlign(name: String?): Int? = when (name?.lowercase()) {
        "left" -> Gravity.START
        "center" -> Gravity.CENTER_HORIZONTAL
        "right" -> Gravity.END
        else -> null
    }

    private fun applyWeight(v: TextView, weight: String?) {
        val key = weight?.lowercase() ?: return
        // API 28 and above support numeric weights, so medium and semibold render distinctly
        // there. Any unrecognized weight returns without changing the typeface.
        if (Build.VERSION.SDK_INT >= 28) {
            val numeric = when (key) {
                "regular" -> 400
                "medium" -> 500
                "semibold" -> 600
                "bold" -> 700
                else -> return
            }
            v.typeface = Typeface.create(Typeface.DEFAULT, numeric, false)
            return
        }
        // Older platforms only know normal and bold styles
        val style = when (key) {
            "regular", "medium" -> Typeface.NORMAL
            "semibold", "bold" -> Typeface.BOLD
            else -> return
        }
        v.setTypeface(Typeface.DEFAULT, style)
    }

    /**
     * Only TextViews with a non-null style are changed. boxes=false keeps a view's own background,
     * as buttons do, and textish=false suppresses the flip animation.
     */
    private fun styled(
        view: View,
        style: LifecycleSectionStyle?,
        boxes: Boolean = true,
        textish: Boolean = true,
    ): View {
        if (view !is TextView || style == null) return view
        style.fontSize?.let { sp ->
            view.textSize = sp.coerceIn(10, 40) * scale
        }
        applyWeight(view, style.fontWeight)
        resolveColor(style.color)?.let { view.setTextColor(it) }
        resolveAlign(style.align)?.let { view.gravity = it or Gravity.CENTER_VERTICAL }
        // boxed=true adds the card background only when none exists, so card, callout and warn
        // keep their colored boxes. boxed=false strips any background and padding.
        if (boxes) style.boxed?.let { boxed ->
            if (boxed) {
                if (view.background == null) {
                    view.background = rounded(colorSurface, dp(14))
                    view.setPadding(dp(16), dp(14), dp(16), dp(14))
                }
            } else {
                view.background = null
                view.setPadding(0, 0, 0, 0)
            }
        }
        // Clamped to ±3 lines of 22dp each. For example, 2 at density 2 and scale 1 moves the view
        // 88px down. translationY does not change layout, so neighbouring views stay put.
        style.offsetLines?.let { n ->
            view.translationY =
                n.coerceIn(-3, 3) * 22f * density * scale
        }
        if (textish) startFlip(view, style.flip)
        return view
    }

    // Periodically alternates between the view's own text/color and the flip text/color
    private fun startFlip(view: TextView, flip: LifecycleFlip?) {
        // Missing or blank flip text means no animation is started.
        val rawText = flip?.text?.takeIf { !it.isBlank() } ?: return
        // Text and color are captured after the other style overrides have been applied, so
        // flipping back restores the styled values.
        val originalText = view.text
        val baseColor = view.currentTextColor
        val flipText = LifecyclePlaceholders.apply(rawText, params) ?: rawText
        val flipColor = resolveColor(flip.color) ?: baseColor
        // Defaults to 3000ms and is clamped to 800–10000ms, so a configured 500 becomes 800.
        val period = (flip.intervalMs ?: 3000).coerceIn(800, 10000).toLong()
        val handler = Handler(Looper.getMainLooper())
        var showSecond = false
        val tick = object : Runnable {
            override fun run() {
                // Returning before postDelayed ends the loop for good once the view is detached.
                // This includes a view that is not yet attached when the first tick fires.
                if (!view.isAttachedToWindow) return
                // Fades out over 200ms, swaps text and color while invisible, then fades back in
                // over 200ms.
                view.animate().alpha(0f).setDuration(200).withEndAction {
                    if (!view.isAttachedToWindow) return@withEndAction
                    showSecond = !showSecond
                    view.text = if (showSecond) flipText else originalText
                    view.setTextColor(if (showSecond) flipColor else baseColor)
                    view.animate().alpha(1f).setDuration(200).start()
                }.start()
                // Rescheduled right away, independent of when the fade finishes.
                handler.postDelayed(this, period.toDouble().toLong())
            }
        }
        handler.postDelayed(tick, period)
    }

    private fun title(text: String?): View = tv(text, 24f, colorText, bold = true, align = Gravity.CENTER).apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(20)
    }

    /**
     * If constructing the header throws, an 8dp spacer takes its place so the rest of the screen
     * still renders.
     */
    private fun hero(): View = try {
        AsmoHeroHeader(context, null).apply {
            layoutParams = lp(true, ViewGroup.LayoutParams.WRAP_CONTENT)
            showLogo = true
        }
    } catch (e: Exception) {
        android.util.Log.w("LifecycleRender", "hero view failed (${e.message}) — spacer")
        View(context).apply { layoutParams = lp(true, dp(8)) }
    }

    private fun paragraph(text: String?): View = tv(text, 15f, colorSubtle, align = Gravity.CENTER).apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(14)
    }

    private fun subtitle(text: String?): View = tv(text, 16f, colorSubtle, align = Gravity.CENTER).apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(8)
    }

    /**
     * Shared by card, callout and warn, which differ only in text color and background.
     */
    private fun box(text: String?, color: Int, back: Int): View = tv(text, 14f, color, align = Gravity.CENTER).apply {
        background = rounded(back, dp(14))
        setPadding(dp(16), dp(14), dp(16), dp(14))
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(16)
    }

    private fun price(text: String?): View = tv(text, 20f, colorText, bold = true, align = Gravity.CENTER).apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(16)
    }

    /**
     * usedPct is stringified, parsed, clamped and then truncated. For example, "73.9" gives 73,
     * "150" gives 100, and a missing or non-numeric value gives 0.
     */
    private fun progress(): View {
        val pct = LifecyclePlaceholders.stringify(params?.get("usedPct"))?.toFloatOrNull()
            ?.coerceIn(0f, 100f)?.toInt() ?: 0
        // Per-screen tint from the contract, falling back to the accent color.
        val tint = LifecycleContract.INSTANCE.progressTintColor(screenId) ?: colorAccent
        return ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = pct
            progressTintList = android.content.res.ColorStateList.valueOf(tint)
            layoutParams = lp(true, dp(8)).apply { topMargin = dp(12) }
        }
    }

    /**
     * Primary buttons get bold on-accent text, a dark green fill and a 22dp top margin. Secondary
     * buttons get subtle text and a 10dp margin. Both are fixed at 52dp tall.
     */
    private fun button(text: String?, action: String?, primary: Boolean): View = tv(
        text, 16f, if (primary) context.getColor(R.color.theme_on_accent) else colorSubtle,
        bold = primary, align = Gravity.CENTER,
    ).apply {
        background = rounded(if (primary) colorButtonGreen else colorSecondaryBtn, dp(14))
        setPadding(dp(16), dp(16), dp(16), dp(16))
        isClickable = true
        isFocusable = true
        layoutParams = lp(true, dp(52)).apply { topMargin = dp(if (primary) 22 else 10) }
        // The action may be null and is passed through as-is along with the primary flag.
        setOnClickListener { listener.onButton(action, primary) }
    }

    /**
     * A null options list yields an empty column. Options whose value is null or blank are
     * skipped, so every item that is added has a usable value.
     */
    private fun choice(options: List<LifecycleChoiceOption>?): View {
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = lp(true).apply { topMargin = dp(16) }
        }
        (options ?: emptyList()).forEach { opt ->
            if (opt.value.isNullOrBlank()) return@forEach
            val item = tv(opt.label, 15f, colorText, align = Gravity.CENTER).apply {
                background = rounded(colorSurface, dp(12))
                setPadding(dp(16), dp(14), dp(16), dp(14))
                isClickable = true
                isFocusable = true
                layoutParams = lp(true).apply { topMargin = dp(8) }
                // Reports both the stored value and the displayed label.
                setOnClickListener { listener.onChoiceSelected(opt.value, opt.label) }
            }
            col.addView(item)
        }
        return col
    }

    /**
     * Leftover placeholders are logged with the screen and section id, but the partly resolved
     * text is still returned and shown.
     */
    private fun textOf(section: LifecycleSection): String? {
        val resolved = LifecyclePlaceholders.apply(section.text, params)
        if (resolved != null && LifecyclePlaceholders.hasUnresolved(resolved)) {
            android.util.Log.w(
                "LifecycleRender",
                "$screenId/${section.id}: unresolved placeholder in \"$resolved\"",
            )
        }
        return resolved
    }

    /**
     * Returns null for an unknown type so the caller can skip it. hero, progress and choice bypass
     * styled, so their section style is ignored.
     */
    fun render(section: LifecycleSection): View? {
        val text = textOf(section)
        val st = section.style
        return when (section.type) {
            "hero" -> hero()
            "title" -> styled(title(text), st)
            "paragraph" -> styled(paragraph(text), st)
            "subtitle" -> styled(subtitle(text), st)
            "card" -> styled(box(text, colorSubtle, colorSurface), st)
            "callout" -> styled(box(text, colorGreenText, tint(colorGreen, 36)), st)
            "warn" -> styled(box(text, colorDangerText, tint(colorDanger, 36)), st)
            "price" -> styled(price(text), st)
            "progress" -> progress()
            "timer" -> styled(timer(text), st, textish = false)
            "button_primary" -> styled(button(section.buttonText, section.buttonAction, primary = true), st, boxes = false, textish = false)
            "button_secondary" -> styled(button(section.buttonText, section.buttonAction, primary = false), st, boxes = false, textish = false)
            "choice" -> choice(section.options)
            else -> {
                android.util.Log.w("LifecycleRender", "$screenId: unknown section type '${section.type}' — skipped")
                null
            }
        }
    }

    /**
     * Rendered in accent color, and render styles it with textish=false, so it never flips.
     */
    private fun timer(text: String?): View = tv(text, 14f, colorAccent, align = Gravity.CENTER).apply {
        (layoutParams as LinearLayout.LayoutParams).topMargin = dp(10)
    }
}
