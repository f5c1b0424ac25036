package com.dalrinia.vpn.lifecycle

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import app.core.CabinetLinks
import app.core.LogHelper2

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.WebCabinetLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.math.min

/**
 * Hosts a server-defined lifecycle screen.
 *
 * Intent extras:
 * - `EXTRA_SCREEN_ID` (required) — id of the [LifecycleScreen] to render,
 *   looked up via [LifecycleRepository.screensFor]; a missing screen closes the activity.
 * - `EXTRA_PARAMS` (optional) — JSON-serialised params map used by the sections.
 * - `EXTRA_ACK_KEY` (optional) — key passed to [LifecycleCoordinator.notifyScreenShown].
 */
class LifecycleScreenActivity : AppCompatActivity(), LifecycleSectionRenderer.Listener {

    private lateinit var screenId: String
    private var params: Map<String, Any?>? = null
    private var ackKey: String? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase.createConfigurationContext(android.content.res.Configuration(newBase.resources.configuration).apply { fontScale = 1f }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string so that it falls into the blank check below.
        screenId = intent.getStringExtra(EXTRA_SCREEN_ID).orEmpty()
        params = decodeParams(intent.getStringExtra(EXTRA_PARAMS))
        ackKey = intent.getStringExtra(EXTRA_ACK_KEY)

        if (screenId.isBlank()) {
            Log.w(TAG, "no screenId — nothing to render")
            finish()
            return
        }

        val screen = LifecycleRepository.screensFor(screenId)
        // A missing screen, null sections and an empty list all close the activity before any
        // layout is built.
        if (screen?.sections.isNullOrEmpty()) {
            Log.w(TAG, "no content for '$screenId' (cache+fallback empty) — closing")
            finish()
            return
        }

        // The non-null assertion holds because isNullOrEmpty on screen?.sections is also true when
        // screen itself is null, and that case has already returned.
        setContentView(buildLayout(screen!!))
        LifecycleCoordinator.notifyScreenShown(ackKey)

        // The refresh runs after this screen is built, so the content shown here is the cached
        // one.
        if (LifecycleRepository.needsRefresh()) {
            LifecycleCoordinator.refreshScreensAsync()
        }
    }

    /** Builds the section column inside a ScrollView with a close button overlay. */
    private fun buildLayout(screen: LifecycleScreen): View {
        val scale = screenScale()
        val renderer = LifecycleSectionRenderer(this, screenId, params, this, scale)

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }

        val sectionColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(sdp(24, scale), sdp(16, scale), sdp(24, scale), sdp(24, scale))
        }

        // A leading hero section is rendered first and kept out of the spacer loop below.
        val visibleSections = (screen.sections ?: emptyList()).filter { isSectionVisible(it) }
        // A hero is only lifted out when it is the first visible section. A hero further down
        // stays in the loop and gets spacers like any other section.
        val heroSection = visibleSections.firstOrNull()?.takeIf { it.type == "hero" }
        val remainingSections = if (heroSection != null) visibleSections.drop(1) else visibleSections

        // Weighted spacers share the free height between sections, except
        // between two adjacent buttons, which stay together.
        if (heroSection != null) {
            renderer.render(heroSection)?.let { sectionColumn.addView(it) }
        }
        remainingSections.forEachIndexed { i, section ->
            if (i > 0) {
                val prev = remainingSections[i - 1]
                val sandwichedButtons = isButtonType(prev.type) && isButtonType(section.type)
                if (!sandwichedButtons) {
                    sectionColumn.addView(View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1f
                        )
                    })
                }
            }
            // When render returns null, the spacer added before this section still stays in the
            // column.
            renderer.render(section)?.let { sectionColumn.addView(it) }
        }

        ScrollView(this).apply {
            // Without fill-viewport the column only wraps its content, and the zero-height
            // weighted spacers get no free height to share.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(sectionColumn)
        }.also { scroll -> root.addView(scroll, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        }

        // Re-pad the column with the status bar and navigation bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val status = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // This replaces the initial padding, and the top becomes 28 scaled dp plus the status
            // bar instead of 16.
            sectionColumn.updatePadding(
                left = sdp(24, scale),
                top = status + sdp(28, scale),
                right = sdp(24, scale),
                bottom = sdp(24, scale) + nav
            )
            // The insets are returned unconsumed.
            insets
        }

        // Close button overlay at the top-right corner.
        val closeButton = ImageView(this).apply {
            setImageResource(R.drawable.ic_close)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.theme_fg_aCC))
            layoutParams = FrameLayout.LayoutParams(sdp(30, scale), sdp(30, scale), Gravity.TOP or Gravity.END).apply {
                // The top margin is a fixed scaled offset that does not follow the status bar
                // inset.
                setMargins(0, sdp(48, scale), sdp(14, scale), 0)
            }
            setOnClickListener { finish() }
        }
        root.addView(closeButton)

        return root
    }

    private fun isButtonType(type: String): Boolean {
        return type == "button_primary" || type == "button_secondary"
    }

    /**
     * Sections without a conditional are always shown.
     * `traffic_exhausted` shows the section only when `params["trafficExhausted"]` is true.
     * Unknown conditionals hide the section and log a warning.
     */
    private fun isSectionVisible(section: LifecycleSection): Boolean {
        val condition = section.conditional ?: return true
        return when (condition) {
            "traffic_exhausted" -> {
                // The section is shown only when the stringified param is exactly the string
                // "true".
                LifecyclePlaceholders.stringify(params?.get("trafficExhausted")) == "true"
            }
            else -> {
                Log.w(TAG, "unknown conditional '$condition' on ${section.id} — hiding")
                false
            }
        }
    }

    override fun onButton(action: String?, isPrimary: Boolean) {
        when (action) {
            "close" -> finish()
            // RESULT_OK tells the caller that the user chose to enter the app.
            "enter_app" -> {
                setResult(RESULT_OK)
                finish()
            }
            // There is no settings target on Android: log and close.
            "open_settings" -> {
                Log.w(TAG, "open_settings has no Android target on '$screenId' — closing")
                finish()
            }
            "open_paywall" -> {
                val source = "lifecycle:$screenId"

                // Showing a fragment after state is saved throws IllegalStateException, and the
                // tag lookup keeps a repeated tap from stacking a second sheet. In both cases the
                // tap is dropped without analytics and the screen stays open.
                if (supportFragmentManager.isStateSaved ||
                    supportFragmentManager.findFragmentByTag("PaywallBottomSheet") != null
                ) {
                    return
                }

                Asmo360AnalyticsApi.reportInteraction(
                    event = "paywall_cta_tapped",
                    context = mapOf("source" to source)
                )
                PaywallBottomSheet().apply {
                    arguments = Bundle().apply {
                        putBoolean("onboarding", false)
                    }
                }.show(supportFragmentManager, "PaywallBottomSheet")
            }
            else -> {
                when {
                    // Both the bare action and the prefixed form are matched here, and this check
                    // runs before the deeplink check.
                    action != null && (action == "copy_promo_code" || action.startsWith("copy_promo_code:")) -> {
                        copyPromoCode(action)
                    }
                    action != null && action.startsWith("deeplink:") -> {
                        openDeeplink(action.removePrefix("deeplink:"))
                    }
                    else -> {
                        Log.w(TAG, "unknown button action '$action' — closing")
                        finish()
                    }
                }
            }
        }
    }

    override fun onChoiceSelected(value: String, label: String) {
        // The screen stays open after a choice.
        LifecycleCoordinator.submitWinbackReason(value)
    }

    /**
     * Copies a promo code to the clipboard: the code after `copy_promo_code:`
     * in the action, or else the screen's `promoCode` param. Logs and does
     * nothing when neither is present.
     */
    private fun copyPromoCode(action: String) {
        // For example, "copy_promo_code: ABC " gives "ABC", while a bare "copy_promo_code" gives a
        // blank string, which becomes null and falls back to params.
        val inline = action
            .removePrefix("copy_promo_code")
            .removePrefix(":")
            .trim()
            .takeIf { it.isNotBlank() }
        val code = inline
            ?: LifecyclePlaceholders.stringify(params?.get("promoCode"))
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        if (code == null) {
            Log.w(TAG, "copy_promo_code: no code in action or params — nothing to copy")
            return
        }
        // When the copy fails, the failure is logged and no toast is shown.
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("promo_code", code))
            Toast.makeText(this, R.string.login_code_copied, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogHelper2.logError("clipboard copy failed: ", e.message, "LifecycleScreen")
        }
    }

    private fun openDeeplink(url: String) {
        // Cabinet links go to the web cabinet launcher, which finishes this screen through its callback.
        if (CabinetLinks.isCabinetLink(url)) {
            WebCabinetLauncher.open(
                this,
                lifecycleScope,
                onDone = { finish() },
            )
            return
        }
        try {
            // The view intent is started in a new task.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) {
            Log.w(TAG, "deeplink open failed for $url: ${e.message}")
        }
        // The screen closes whether or not the link could be opened.
        finish()
    }

    /** Parses the params JSON; null when it is absent, blank or invalid. */
    private fun decodeParams(json: String?): Map<String, Any?>? {
        // A null result means no params, so conditionals and placeholders see nothing.
        if (json.isNullOrBlank()) return null
        return try {
            val type = object : TypeToken<Map<String, Any?>>() {}.type
            // With a Map<String, Any?> target, Gson reads JSON numbers as Double, so 5 arrives as
            // 5.0.
            Gson().fromJson<Map<String, Any?>>(json, type)
        } catch (e: Exception) {
            LogHelper2.logError("params decode failed: ", e.message, "LifecycleScreen")
            null
        }
    }

    private fun dp(px: Int): Int =
        (px * resources.displayMetrics.density).toInt()

    /**
     * Content scale relative to a 393×852 dp reference screen, taking the
     * smaller of the width and height ratios and clamping it to [0.75, 1.15].
     */
    private fun screenScale(): Float {
        val m = resources.displayMetrics
        // For example, 720×1280 px at density 2.0 is 360×640 dp, giving a width ratio of 0.916 and
        // a height ratio of 0.751, so the scale is 0.751. Anything shorter is clamped to 0.75.
        val widthScale = m.widthPixels / m.density / 393f
        val heightScale = m.heightPixels / m.density / 852f
        return min(widthScale, heightScale).coerceIn(0.75f, 1.15f)
    }

    /**
     * For example, base 24 at density 3.0 and scale 0.8 is 57.6, which truncates to 57 px.
     */
    private fun sdp(base: Int, scale: Float): Int =
        (base * resources.displayMetrics.density * scale).toInt()

    companion object {
        private const val TAG = "LifecycleScreen"
        const val EXTRA_SCREEN_ID = "lifecycle_screen_id"
        const val EXTRA_PARAMS = "lifecycle_params_json"
        const val EXTRA_ACK_KEY = "lifecycle_ack_key"

        /**
         * Starts the screen with the given extras, unless lifecycle screens
         * are disabled by [ClientPolicy].
         */
        fun start(
            context: Context,
            screenId: String,
            params: Map<String, Any?>? = null,
            ackKey: String? = null,
        ) {
            // When the policy is off, nothing is started and only an info line is logged.
            if (!ClientPolicy.INSTANCE.showLifecycleScreens) {
                LogHelper2.logInfo("screen '", screenId, "' suppressed by policy showLifecycleScreens=0", "LifecycleScreen")
                return
            }
            val intent = Intent(context, LifecycleScreenActivity::class.java).apply {
                putExtra(EXTRA_SCREEN_ID, screenId)
                // Null params send no extra, so the activity decodes null.
                if (params != null) {
                    putExtra(EXTRA_PARAMS, Gson().toJson(params))
                }
                // A blank ack key is not sent, so the activity reads it as null.
                if (!ackKey.isNullOrBlank()) putExtra(EXTRA_ACK_KEY, ackKey)
                // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK
                // throws.
                if (context !is AppCompatActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }
    }
}
