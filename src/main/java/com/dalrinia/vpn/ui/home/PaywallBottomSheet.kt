/*
 * Shows a full-screen paywall that renders subscription plan prices, a promo-code field and
 * payment method rows, and keeps them current while it is open. onViewCreated reports the shown
 * event, wires the click listeners, and draws the cached plan and payment methods right away. It
 * then launches lifecycleScope coroutines that redraw the same views with loaded data through
 * bindPlanPrices and renderPaymentMethods. A validated promo code sets discountPercent, which
 * bindPlanPrices reads on each redraw to show discounted prices; selectPlan keeps the
 * yearly/monthly choice in selectedPlan. A main-thread Handler schedules subtitle refreshes, while
 * showCountdown and showUnavailable switch the payment rows between dimmed and enabled.
 */
package com.dalrinia.vpn.ui.home

import androidx.appcompat.app.AppCompatDelegate
import app.core.BrowserLauncher
import app.core.BypassPolicy
import app.core.ClickDispatcher2
import app.core.UiHelpers
import app.core.EdgeInsets
import app.core.InsetsApplier
import app.core.InsetsBinding
import app.core.InsetsBindingObserver
import app.core.PromoValidationJob
import androidx.core.view.WindowCompat
import app.core.OriginalPriceSpan
import app.core.PaywallClickListener
import app.core.LimitStateTelemetry

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ProgressBar
import android.widget.Toast
import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity
import app.core.ActionFunction

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.MobilePlanPrice
import com.dalrinia.vpn.subscription.PaymentMethodDto
import com.dalrinia.vpn.subscription.SubscriptionPlan

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Full-screen paywall dialog with plan prices, a promo code field and the
 * available payment methods.
 */
class PaywallBottomSheet : DialogFragment() {

    /**
     * Set from the "onboarding" fragment argument in onViewCreated; when true the sheet is made
     * non-cancelable and shows the onboarding footer instead of the close button.
     */
    var onboarding: Boolean = false
    /**
     * Set to true only together with onboarding; onDismiss reads it to skip offering the Telegram
     * payment sheet.
     */
    var nonDismissible: Boolean = false
    /**
     * Count of payment methods with a non-blank key other than "telegram", refreshed in
     * onViewCreated and at the end of every renderPaymentMethods call; sent as "payRows" by
     * buildAnalyticsParams.
     */
    var paymentMethodCount: Int = 0
    /**
     * Mirrors whether the Telegram row is visible; sent as "tgRow" in analytics.
     */
    var hasTelegramMethod: Boolean = false
    /**
     * Chooses the subtitle in updateSubtitle: 0 gives the properties text with its first sentence
     * highlighted, and any other value gives the bypass text.
     */
    var subtitleVariant: Int = 0

    /**
     * Fixed layout rows that setPaymentOptionsEnabled dims or enables; the server-built rows in
     * payMethodsContainer are handled separately there.
     */
    val payRowIds = intArrayOf(
        R.id.planYearly,
        R.id.planMonthly,
        R.id.payRowTelegram,
    )

    /**
     * Posts to the main looper so the subtitle refresh runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single runnable instance is kept so that removeCallbacks in onViewCreated, onDismiss and
     * showCountdown can cancel the same pending post.
     */
    val hideSubtitleRunnable = Runnable { updateSubtitle() }

    /**
     * Active promo discount as an integer percent, or `null` when no code is
     * active. Used to render the discounted prices.
     */
    var discountPercent: Int? = null

    /**
     * The in-flight promo validation; applyPromoCode cancels it first, so a slower older result
     * cannot overwrite the outcome for newer input.
     */
    private var promoJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The normal dialog style with a full-screen theme; onStart then stretches the window to
        // match the parent.
        setStyle(STYLE_NORMAL, R.style.FullScreenPaywallDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        return inflater.inflate(R.layout.sheet_paywall, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Drops any pending subtitle refresh so it does not fire after the sheet is gone.
        mainHandler.removeCallbacks(hideSubtitleRunnable)
        // Offer the Telegram payment sheet after a regular dismiss when the config asks for it.
        if (!nonDismissible && CardUpgradeLauncher.cachedTelegram().showModal) {
            val fragmentManager = activity?.supportFragmentManager
            // Showing a fragment after the manager has saved its state would throw on commit, and
            // the tag lookup keeps a second Telegram sheet from stacking on an existing one.
            if (fragmentManager != null && !fragmentManager.isStateSaved
                && fragmentManager.findFragmentByTag("TelegramPaymentSheet") == null
            ) {
                TelegramPaymentBottomSheet().show(fragmentManager, "TelegramPaymentSheet")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Stretch the dialog window over the whole screen with transparent system bars.
        dialog?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Lets the content draw behind the status and navigation bars; the layout and the
            // inset bindings below then handle the insets.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Asmo360AnalyticsApi.reportStageAsync(requireContext(), "paywall_shown")

        // Captured once, so the analytics "source" and the BypassPolicy flag below are based on
        // the same limit state.
        val wasLimited = LimitController.INSTANCE.isLimited() || LimitStateTelemetry.isBlocked()

        // Read payment methods from the local cache
        val cachedPay = CardUpgradeLauncher.cachedMethods()
        paymentMethodCount = countPaymentMethods(cachedPay)
        hasTelegramMethod = hasTelegramPayment(cachedPay)
        // The onboarding argument takes precedence over the limit state: a sheet opened during
        // onboarding while limited reports "early", not "limit".
        Asmo360AnalyticsApi.reportInteraction(
            event = "paywall_shown",
            context = buildAnalyticsParams() + ("source" to when {
                arguments?.getBoolean("onboarding") == true -> "early"
                wasLimited -> "limit"
                else -> "manual"
            }),
        )

        if (wasLimited) {
            BypassPolicy.setFlag("paywall_shown", true)
        }

        // Title: highlight "360"
        view.findViewById<TextView>(R.id.tvPaywallTitle).apply {
            // Only the first "360" is coloured, and the span length is 3 because it covers exactly
            // those three characters; a title without it is set back unchanged.
            var title: CharSequence = text?.toString() ?: ""
            val idx = title.indexOf("360")
            if (idx >= 0) {
                val spannable = SpannableString(title)
                val blue = requireContext().getColor(R.color.pw_vpn_blue)
                spannable.setSpan(ForegroundColorSpan(blue), idx, idx + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                title = spannable
            }
            setText(title)
        }

        // Plan selection
        view.findViewById<View>(R.id.planYearly).setOnClickListener { selectPlan("yearly") }
        view.findViewById<View>(R.id.planMonthly).setOnClickListener { selectPlan("monthly") }

        // Payment row clicks
        view.findViewById<View>(R.id.payRowTelegram).setOnClickListener(PaywallClickListener(this, 8))
        view.findViewById<View>(R.id.btnApplyPromo).setOnClickListener { applyPromoCode() }
        view.findViewById<EditText>(R.id.etPromoCode).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { applyPromoCode(); true } else false
        }
        // Re-apply the promo code shortly after each edit.
        view.findViewById<EditText>(R.id.etPromoCode).addTextChangedListener(object : TextWatcher {
            // The watcher keeps its own handler and pending runnable, so each edit cancels the
            // previous post. Typing "ABC" quickly therefore runs applyPromoCode once, 350 ms after
            // the last key.
            private val handler = Handler(Looper.getMainLooper())
            private var pending: Runnable? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                pending?.let { handler.removeCallbacks(it) }
                pending = Runnable { applyPromoCode() }
                handler.postDelayed(pending!!, 350)
            }
        })

        view.findViewById<ImageButton>(R.id.sheetPaywallClose).setOnClickListener {
            dismiss()
        }

        // Embedded (not shown as a dialog): hide the close button and let the
        // content handle the system insets itself.
        if (!showsDialog) {
            view.findViewById<View>(R.id.sheetPaywallClose).visibility = View.GONE
            view.fitsSystemWindows = false
            // The dp values are converted to pixels by screen density; at density 2.75 these are
            // 154 px and 22 px.
            val hideCloseBtnInset = (56 * resources.displayMetrics.density).toInt()
            val keyboardOnlyInset = (8 * resources.displayMetrics.density).toInt()
            val lifecycleOwner = viewLifecycleOwner
            val insetsApplier = InsetsApplier(view, hideCloseBtnInset, keyboardOnlyInset)
            val res = view.resources
            val topInset = res.getDimensionPixelSize(R.dimen.asmo_header_top_inset)
            val bottomInset = res.getDimensionPixelSize(R.dimen.asmo_tabbar_bottom_inset)
            val insetsBinding = InsetsBinding(view, insetsApplier, topInset, bottomInset)
            // The insets are applied once right away; the binding is also registered in
            // EdgeInsets.bindings and tied to the view lifecycle through the observer.
            insetsBinding.invoke()
            EdgeInsets.bindings.add(insetsBinding)
            lifecycleOwner.lifecycle.addObserver(InsetsBindingObserver(insetsBinding, 1))
        }

        // Legal links
        view.findViewById<View>(R.id.pwLinkTerms).setOnClickListener(PaywallClickListener(this, 1))
        view.findViewById<View>(R.id.pwLinkPrivacy).setOnClickListener(PaywallClickListener(this, 2))
        view.findViewById<View>(R.id.pwLinkRefund).setOnClickListener(PaywallClickListener(this, 3))

        // Show the subtitle and restart its timer.
        updateSubtitle()
        mainHandler.removeCallbacks(hideSubtitleRunnable)
        // The subtitle is redrawn 3400 ms after the view appears; the earlier removal keeps only
        // one post pending.
        mainHandler.postDelayed(hideSubtitleRunnable, 3400)

        // Onboarding ("early") mode — flagged via the `onboarding` argument;
        // the paywall can't be cancelled and shows the onboarding actions instead.
        onboarding = arguments?.getBoolean("onboarding") == true
        // Besides blocking back and outside taps, this sets nonDismissible so onDismiss does not
        // chain into the Telegram sheet.
        if (onboarding) {
            isCancelable = false
            nonDismissible = true
            // Hide the close (×) button; the onboarding footer gives the exits.
            view.findViewById<View>(R.id.sheetPaywallClose).visibility = View.GONE
            view.findViewById<View>(R.id.pwOnboardingSkip).apply {
                visibility = View.VISIBLE
                setOnClickListener(PaywallClickListener(this@PaywallBottomSheet, 4))
            }
            view.findViewById<View>(R.id.pwOnboardingActions).visibility = View.VISIBLE
            view.findViewById<View>(R.id.pwOnboardingContinueFree)
                .setOnClickListener(PaywallClickListener(this, 5))
            view.findViewById<View>(R.id.pwOnboardingAlreadySubscribed)
                .setOnClickListener(PaywallClickListener(this, 6))
        }

        // Default: yearly selected
        selectPlan("yearly")
        // Cached prices appear at once and the coroutine below replaces them; bindPlanPrices
        // ignores a null plan, so a failed load leaves the cached prices on screen.
        bindPlanPrices(CardUpgradeLauncher.cachedPremiumPlan())

        // Refresh the plan in the background.
        lifecycleScope.launch {
            // The coroutine runs on the fragment's lifecycle, so the loaded plan may arrive after
            // the view is destroyed; bindPlanPrices then returns without doing anything.
            bindPlanPrices(CardUpgradeLauncher.loadPremiumPlan())
        }

        // Render payment methods from cache
        renderPaymentMethods(CardUpgradeLauncher.cachedMethods())

        // Background-refresh payment methods
        val ctx = activity?.applicationContext
        // The loader receives the application context, and the refresh is skipped entirely when
        // the fragment has no activity.
        if (ctx != null) {
            lifecycleScope.launch {
                renderPaymentMethods(CardUpgradeLauncher.loadMethods(ctx))
            }
        }
    }

    /** Shows the throttling notice or the subtitle for the current variant. */
    fun updateSubtitle() {
        // Returns quietly when the view is gone, for example when a delayed post fires late.
        val tv = view?.findViewById<TextView>(R.id.tvPaywallSubtitle) ?: return

        // The throttling notice wins over any variant, but only when the limit is active and the
        // policy flag also asks for the notice.
        if (LimitController.INSTANCE.isLimited() && ClientPolicy.INSTANCE.showLimitSpeedNotice) {
            tv.text = getString(R.string.pw_throttled_notice)
            return
        }

        // 0 → property pitch with its first sentence highlighted, otherwise bypass promise.
        if (subtitleVariant == 0) {
            val full = getString(R.string.pw_subtitle_props)
            // The highlight runs up to and including the first period that is followed by a space;
            // for "Fast. Private." the index of ". " is 4, so characters 0 to 5 ("Fast.") are
            // coloured. Without ". " the whole text is coloured.
            val firstSentenceEnd = full.indexOf(". ").let { if (it < 0) full.length else it + 1 }
            val spannable = SpannableString(full)
            spannable.setSpan(
                ForegroundColorSpan(requireContext().getColor(R.color.theme_pw_yellow)),
                0, firstSentenceEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            tv.text = spannable
        } else {
            tv.text = getString(R.string.pw_bypass_blocks)
        }
    }

    /**
     * Normalises the input by trimming it, uppercasing it with the root locale and removing
     * everything but A–Z and 0–9; " ab-12 " becomes "AB12". Null is returned when nothing is left,
     * as for "---".
     */
    fun readPromoCode(): String? {
        val code = view?.findViewById<EditText>(R.id.etPromoCode)
            ?.text
            ?.toString()
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.replace(Regex("[^A-Z0-9]"), "")
            .orEmpty()

        return code.takeIf { it.isNotEmpty() }
    }

    fun openUrl(url: String) {
        try {
            // ACTION_VIEW opens the URL in whatever app handles it; any exception, such as no
            // matching activity, is swallowed.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // No browser available
        }
    }

    fun applyPromoCode() {
        val code = readPromoCode()
        // The previous validation is cancelled even when the field is now empty, so clearing the
        // code cannot be undone by a late result.
        promoJob?.cancel()

        // Show inline promo result
        val resultTv = view?.findViewById<TextView>(R.id.tvPromoResult)
        // Nothing is launched without a view, but the previous job has already been cancelled at
        // this point.
        if (resultTv == null) {
            return
        }

        // An empty or fully stripped code clears the discount and redraws the cached prices
        // without it.
        if (code == null) {
            resultTv.visibility = View.GONE
            discountPercent = null
            bindPlanPrices(CardUpgradeLauncher.cachedPremiumPlan())
            return
        }

        val appCtx = context?.applicationContext ?: return
        // The new job is stored in promoJob so the next call can cancel it.
        promoJob = lifecycleScope.launch {
            val result = PromoValidationJob(appCtx, code).invoke(this)
            // A non-null result is taken as the discount percent; both branches redraw from the
            // cached plan rather than the background-loaded one.
            if (result != null) {
                discountPercent = result
                resultTv.visibility = View.GONE
                bindPlanPrices(CardUpgradeLauncher.cachedPremiumPlan())
            } else {
                discountPercent = null
                resultTv.text = getString(R.string.pw_promo_invalid)
                resultTv.setTextColor(requireContext().getColor(R.color.asmo_danger))
                resultTv.visibility = View.VISIBLE
                bindPlanPrices(CardUpgradeLauncher.cachedPremiumPlan())
            }
        }
    }

    fun buildAnalyticsParams(): Map<String, Any?> {
        return mapOf(
            "payRows" to paymentMethodCount,
            "tgRow" to hasTelegramMethod,
        )
    }

    /**
     * Returns without a view; otherwise the old rows are removed, so the cached render followed by
     * the loaded render does not duplicate rows.
     */
    fun renderPaymentMethods(methods: List<PaymentMethodDto>) {
        val v = view ?: return

        val container = v.findViewById<LinearLayout>(R.id.payMethodsContainer)
        container.removeAllViews()

        // Locale used to pick a label out of the `label` map: the app's
        // locale when one is set, else the default locale.
        val appLocales = AppCompatDelegate.getApplicationLocales()
        // The first application locale is used when one is set, otherwise
        // BrowserLauncher.defaultLocale(); only the lowercased language code, such as "ru", is
        // used as the map key.
        val lang: Locale = (if (appLocales.isEmpty()) null else appLocales.get(0))
            ?: BrowserLauncher.defaultLocale()
        val langKey = lang.language.lowercase(Locale.ROOT)

        // Uses the same filter as countPaymentMethods, so paymentMethodCount equals the number of
        // rows drawn here; the "telegram" method is shown through the fixed row instead.
        methods
            .filter { !it.key.isBlank() && it.key != "telegram" }
            .forEach { method ->
                val row = layoutInflater.inflate(R.layout.item_pay_row, container, false)
                // Icon names are compared case-insensitively; a null or unknown icon falls back to
                // the credit-card drawable.
                row.findViewById<ImageView>(R.id.payRowIcon)
                    .setImageResource(
                        when (method.icon?.lowercase(Locale.ROOT)) {
                            "bitcoin", "crypto" -> R.drawable.ic_crypto
                            "qr" -> R.drawable.ic_qr_code
                            else -> R.drawable.ic_credit_card
                        },
                    )

                // Pick a label: server map in the UI language, then English,
                // then a built-in string by key, then the raw key.
                val localLabel = method.label?.get(langKey)?.takeIf { it.isNotBlank() }
                    ?: method.label?.get("en")?.takeIf { it.isNotBlank() }
                // For a label map {"en":"Card"} and language "ru", the English "Card" is used.
                // Without a usable label, key "VISA" maps to pw_pay_card, and an unknown key such
                // as "paypal" is shown as is.
                val displayLabel: String = localLabel ?: run {
                    when (method.key.lowercase(Locale.ROOT)) {
                        "sbp" -> getString(R.string.pw_pay_sbp)
                        "crypto" -> getString(R.string.pw_pay_crypto)
                        "mir" -> getString(R.string.pw_pay_mir)
                        "card", "card_intl", "card_mir", "visa" -> getString(R.string.pw_pay_card)
                        else -> method.key
                    }
                }
                row.findViewById<TextView>(R.id.payRowLabel).text = displayLabel

                // Each row gets its own ClickDispatcher2 carrying this fragment, 11 and the row's
                // method.
                row.setOnClickListener(ClickDispatcher2(this, 11, method))
                container.addView(row)
            }

        // Telegram row — shown when the config flag or a telegram method allows it.
        val showTelegram = hasTelegramPayment(methods)
        // The row can appear even when the list has no "telegram" method, because the cached
        // config flag alone is enough.
        v.findViewById<View>(R.id.payRowTelegram).visibility =
            if (showTelegram) View.VISIBLE else View.GONE

        // Cache state for analytics.
        paymentMethodCount = countPaymentMethods(methods)
        hasTelegramMethod = showTelegram
    }

    fun bindPlanPrices(plan: SubscriptionPlan?) {
        // Returns early without a view or plan, so a null plan leaves the previously drawn prices
        // untouched.
        val v = view ?: return
        if (plan == null) return

        val prices = plan.prices.orEmpty()
        // Matching is exact after trimming, so "yearly" in lowercase would not be found and that
        // price block would be skipped.
        val yearlyPrice = prices.firstOrNull { it.billingPeriod.trim() == "Yearly" }
        val monthlyPrice = prices.firstOrNull { it.billingPeriod.trim() == "Monthly" }

        // Discount (1..100) → multiplier applied to a price.
        fun MobilePlanPrice.discounted(): Double? {
            // A discount outside 1..100 counts as none. With amount 1200 and 25%, the result is
            // 1200 × 0.75 = 900.0.
            val pct = discountPercent?.takeIf { it in 1..100 } ?: return null
            return amount * (1.0 - pct / 100.0)
        }

        yearlyPrice?.let {
            val disc = it.discounted()
            if (disc == null) {
                v.findViewById<TextView>(R.id.tvYearlyPrice).text =
                    getString(R.string.pw_price_year, formatPrice(it.amount, it.currency))
            } else {
                v.findViewById<TextView>(R.id.tvYearlyPrice).text = formatDiscountedPrice(
                    original = getString(R.string.pw_price_year, formatPrice(it.amount, it.currency)),
                    discounted = getString(R.string.pw_price_year, formatPrice(disc, it.currency)),
                )
            }
            // The per-month hint follows the discounted amount when there is one: 900 / 12 = 75.
            val perMonth = (disc ?: it.amount) / 12.0
            v.findViewById<TextView>(R.id.tvYearlySub).apply {
                text = "≈ " + getString(R.string.pw_price_per_month, formatPrice(perMonth, it.currency))
                visibility = View.VISIBLE
            }
        }

        monthlyPrice?.let {
            val disc = it.discounted()
            if (disc == null) {
                v.findViewById<TextView>(R.id.tvMonthlyPrice).text =
                    getString(R.string.pw_price_per_month, formatPrice(it.amount, it.currency))
            } else {
                v.findViewById<TextView>(R.id.tvMonthlyPrice).text = formatDiscountedPrice(
                    original = getString(R.string.pw_price_per_month, formatPrice(it.amount, it.currency)),
                    discounted = getString(R.string.pw_price_per_month, formatPrice(disc, it.currency)),
                )
            }
        }

        // The savings badge uses undiscounted amounts. For yearly 1200 and monthly 150, 1200 / 12
        // = 100, and (1 − 100/150) × 100 rounds to 33%. The badge is only made visible here when
        // yearly works out cheaper per month.
        if (yearlyPrice != null && monthlyPrice != null && monthlyPrice.amount > 0) {
            val yearlyMonthly = yearlyPrice.amount / 12.0
            if (yearlyMonthly < monthlyPrice.amount) {
                val savePct = ((1 - yearlyMonthly / monthlyPrice.amount) * 100).roundToInt()
                v.findViewById<TextView>(R.id.badgeSave).apply {
                    text = "${getString(R.string.pw_save)} $savePct%"
                    visibility = View.VISIBLE
                }
            }
        }

        plan.subFeatures?.let { features ->
            // Device count comes from the first device/peer feature with a numeric limit.
            val peerCount = features.firstOrNull { policy ->
                val key = policy.key.lowercase(Locale.ROOT)
                val type = policy.limitType.lowercase(Locale.ROOT)
                (key.startsWith("device") || key.startsWith("peer")) &&
                    (type == "count" || type == "integer" || type == "number")
            }?.limitValue?.toInt()
            peerCount?.let {
                v.findViewById<TextView>(R.id.tvDevices).text =
                    getString(R.string.pw_devices, it)
            }
        }

        // ─── Render dynamic subFeatures list ────────────────────────────
        // Clear the checklist and populate it with the plan's subFeatures.
        val container = v.findViewById<LinearLayout>(R.id.subfeaturesContainer)
        // The list is rebuilt on every call, so the cached and loaded plans do not stack items;
        // the container is only made visible when there are features.
        container.removeAllViews()

        val features = plan.subFeatures.orEmpty()
        if (features.isNotEmpty()) {
            features.forEach { feature ->
                val li = layoutInflater.inflate(
                    R.layout.item_pw_subfeature,
                    container, false,
                ) as TextView
                li.text = UiHelpers.subFeatureText(requireContext(), feature)
                container.addView(li)
            }
            container.visibility = View.VISIBLE
        }
    }

    /// Highlight selected plan.
    fun selectPlan(plan: String) {
        // The choice is stored before the view check, so selectedPlan is updated even when nothing
        // can be highlighted.
        selectedPlan = plan
        val yearlyBtn = view ?: return
        val isYearly = plan == "yearly"

        yearlyBtn.findViewById<View>(R.id.planYearly).isSelected = isYearly
        yearlyBtn.findViewById<View>(R.id.planMonthly).isSelected = !isYearly
        yearlyBtn.findViewById<RadioButton>(R.id.radioYearly).isChecked = isYearly
        yearlyBtn.findViewById<RadioButton>(R.id.radioMonthly).isChecked = !isYearly
    }

    /**
     * Dim/enable all payment option rows.
     */
    fun setPaymentOptionsEnabled(enabled: Boolean) {
        val root = view ?: return
        // Disabled rows are drawn at half opacity, and clicks on them are blocked through
        // isEnabled.
        val alpha = if (enabled) 1.0f else 0.5f
        for (rowId in payRowIds) {
            root.findViewById<View>(rowId)?.let { row ->
                row.isEnabled = enabled
                row.alpha = alpha
            }
        }
        // Also dim server-fetched payment rows inside the container
        val container = root.findViewById<LinearLayout>(R.id.payMethodsContainer)
        // These are the rows built by renderPaymentMethods, which are not covered by payRowIds.
        for (i in 0 until container.childCount) {
            container.getChildAt(i)?.let { child ->
                child.isEnabled = enabled
                child.alpha = alpha
            }
        }
    }

    /**
     * The payment page is open: the options dim and the subtitle counts 5 seconds down, then the
     * sheet hands over to payment activation polling and closes (ActionFunction kinds 6 and 7).
     */
    fun showCountdown(ctx: FragmentActivity) {
        val root = view ?: return
        // ActionFunction receives the progress bar, kind 6 and this fragment.
        ActionFunction(root.findViewById<ProgressBar>(R.id.sheetPaywallProgress), 6, this).invoke()
        // Cancels the pending subtitle refresh so it cannot overwrite the countdown text.
        mainHandler.removeCallbacks(hideSubtitleRunnable)
        val subtitle = root.findViewById<TextView>(R.id.tvPaywallSubtitle)
        object : CountDownTimer(5000L, 1000L) {
            override fun onTick(left: Long) {
                // (left + 999) / 1000 rounds the remaining milliseconds up to whole seconds: 4980
                // gives 5, and 1020 gives 2. The isAdded check matters because the timer keeps
                // running after the fragment is detached, when getString would fail.
                if (isAdded) subtitle.text = getString(R.string.paywall_payment_countdown, (left + 999) / 1000)
            }
            // Runs once about 5000 ms after start, and only if the fragment is still added.
            override fun onFinish() { if (isAdded) ActionFunction(this@PaywallBottomSheet, 7, ctx).invoke() }
        }.start()
    }

    /** The payment with [methodKey] was cancelled: the options come back, the cancel is reported. */
    fun showUnavailable(methodKey: String) {
        val root = view ?: return
        // Hides the progress bar and brings back full opacity and clicks for all payment rows
        // before the toast.
        root.findViewById<ProgressBar>(R.id.sheetPaywallProgress).visibility = View.GONE
        setPaymentOptionsEnabled(true)
        Toast.makeText(root.context, R.string.paywall_method_unavailable, Toast.LENGTH_LONG).show()
        // ActionFunction receives the cancelled method key, kind 8 and this fragment.
        ActionFunction(methodKey, 8, this).invoke()
    }

    /**
     * Builds "original  discounted": the original price in `@color/asmo_danger`,
     * then two spaces, then the discounted price in bold green monospace.
     */
    fun formatDiscountedPrice(original: String, discounted: String): SpannableStringBuilder {
        // Screen density is passed to OriginalPriceSpan along with the danger colour.
        val d = resources.displayMetrics.density
        return SpannableStringBuilder().apply {
            append(original)
            setSpan(
                OriginalPriceSpan(requireContext().getColor(R.color.asmo_danger), d),
                0, original.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            append("  ")
            // Start is taken after the two spaces, so the three discounted spans cover only the
            // discounted text; for an original 8 characters long, they start at index 10.
            val start = length
            append(discounted)
            setSpan(
                ForegroundColorSpan(requireContext().getColor(R.color.theme_green_text)),
                start, length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                start, length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                TypefaceSpan("monospace"),
                start, length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /**
     * Updated only by selectPlan; it starts as "yearly", matching the default selection made in
     * onViewCreated.
     */
    var selectedPlan: String = "yearly"

    companion object {
        /** Whether the Telegram row is shown: by the config flag or a `telegram` method. */
        @JvmStatic
        fun hasTelegramPayment(methods: List<PaymentMethodDto>): Boolean {
            // Either the cached config's showButton flag or any method keyed exactly "telegram" is
            // enough.
            return CardUpgradeLauncher.cachedTelegram().showButton
                || methods.any { it.key == "telegram" }
        }

        @JvmStatic
        fun countPaymentMethods(methods: List<PaymentMethodDto>): Int {
            // Blank keys and "telegram" are excluded, the same filter renderPaymentMethods uses
            // for its rows.
            return methods.count { m ->
                !m.key.isBlank() && m.key != "telegram"
            }
        }

        /** Formats a price amount with a currency symbol. */
        @JvmStatic
        fun formatPrice(amount: Double, currency: String): String {
            // The currency code is matched case-insensitively. A known code puts the symbol in
            // front, as in "$9.50"; any other code follows the amount, as in "9.50 GBP".
            // String.format uses the default locale, so the decimal separator can be a comma.
            val symbol = when (currency.uppercase(Locale.ROOT)) {
                "RUB" -> "\u20BD"
                "USD" -> "$"
                "EUR" -> "\u20AC"
                else -> ""
            }
            return if (symbol.isNotEmpty()) {
                "$symbol${String.format("%.2f", amount)}"
            } else {
                String.format("%.2f %s", amount, currency)
            }
        }
    }
}
