/*
 * Shows the signed-in account's subscription, device usage, traffic statistics and account
 * actions, and reacts to changes pushed by the shared SubscriptionManager. onCreate binds the
 * views, wires the buttons, gets the manager and starts collecting its subscriptionState and
 * isLoading flows. Each Active state then reloads renewal and device data. Network calls through
 * ApiService run on Dispatchers.IO inside lifecycleScope, cached StatsCache values are shown
 * first, and late results are dropped once the activity is finishing or destroyed. onResume
 * refreshes the status and starts a 30-second expiry loop that onPause stops, while login codes,
 * the web cabinet, logout and deletion are driven by taps.
 */
package com.dalrinia.vpn.subscription

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.PersistableBundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import app.core.AnalyticsLogger
import app.core.StringTable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import app.core.BrowserLauncher
import app.core.UiHelpers
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.StatsCache
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.handler.WebCabinetLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.AsmoAuthActivity
import com.dalrinia.vpn.ui.BaseActivity
import com.dalrinia.vpn.ui.DevicesActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.SplashActivity
import com.dalrinia.vpn.ui.StatisticsActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Subscription settings screen.
 * Shows current subscription status, user info, and upgrade options.
 */
class SubscriptionActivity : BaseActivity() {

    /**
     * The helpers here take the activity as a parameter; showDeleteAccountDialog passes
     * onAccountDeleted as the success callback of the delete request.
     */
    companion object {
        private const val TAG = "SubscriptionActivity"
        /** The delete request failed: the dialog's buttons come back and the error is shown. */
        fun handleDeleteAccountError(activity: SubscriptionActivity, yesButton: Button, cancelButton: Button, error: String) {
            // A callback that arrives after the screen has closed would otherwise touch views of a
            // window that is gone.
            if (activity.isFinishing || activity.isDestroyed) return
            yesButton.isEnabled = true
            cancelButton.isEnabled = true
            // A blank server error falls back to the generic localized message, so the toast is
            // never empty.
            Toast.makeText(activity, error.ifBlank { activity.getString(R.string.account_link_error) }, Toast.LENGTH_LONG).show()
        }
        /** The account is deleted: the dialog closes and the app restarts at the splash/auth screen. */
        fun onAccountDeleted(activity: SubscriptionActivity, dialog: AlertDialog): Unit = with(activity) {
            if (!isFinishing && !isDestroyed) {
                progressBar.visibility = View.GONE
                dialog.dismiss()
                // Redirect to splash/auth screen
                val intent = Intent(this, com.dalrinia.vpn.ui.SplashActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                    // Back cannot return to signed-in screens and the splash screen becomes the
                    // new root.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                finish()
            }
        }
        private const val EXPIRY_CHECK_INTERVAL_MS = 30_000L  // проверка каждые 30 секунд
        /**
         * A getter rather than a stored value, so each access rebuilds the address from whatever
         * StringTable.getSiteUrl() returns at that moment, with the fixed path appended.
         */
        private val UPGRADE_URL: String
            get() = StringTable.getSiteUrl() + "/asmo-vpn"
    }

    /**
     * Set by initSubscriptionManager. onCreate must call that before observeState, loadSubFeatures
     * and loadUsageStats, and onResume relies on it being set.
     */
    private lateinit var subscriptionManager: SubscriptionManager

    private lateinit var btnClose: ImageButton
    private lateinit var tvUserName: TextView
    private lateinit var tvUserEmail: TextView
    private lateinit var tvUserId: TextView
    private lateinit var tvSubscriptionStatus: TextView
    private lateinit var tvRenewalStatus: TextView
    private lateinit var btnManageSubscription: MaterialButton
    /**
     * The last renewal loaded by loadRenewal, or null until a load succeeds;
     * showPaidSubscriptionWarning reads its manage action to pick the store link.
     */
    private var renewal: SubscriptionRenewal? = null
    /**
     * Cancelled before each new load, so only the latest response for the latest Active state is
     * rendered.
     */
    private var renewalJob: Job? = null
    /**
     * Shared by the isLoading collector and the delete-account flow, so whichever of them runs
     * last decides the spinner's visibility.
     */
    lateinit var progressBar: ProgressBar
    private lateinit var layoutSubscription: LinearLayout
    private lateinit var layoutFeatures: LinearLayout
    private lateinit var layoutFeatureItems: LinearLayout
    /**
     * Kept so a repeated loadSubFeatures cancels the earlier request and onDestroy can stop it.
     */
    private var subFeaturesJob: Job? = null
    private lateinit var btnUpgrade: MaterialButton

    // Devices
    private lateinit var tvDeviceCount: TextView
    private lateinit var progressDevices: ProgressBar
    private lateinit var btnManageDevices: MaterialButton

    // Usage stats
    private lateinit var tvTotalTime: TextView
    private lateinit var tvTotalTraffic: TextView
    private lateinit var tvTodayTime: TextView
    private lateinit var tvTodayTraffic: TextView

    // Actions
    private lateinit var btnLogout: MaterialButton
    private lateinit var tvDeleteAccount: TextView

    // Web cabinet
    private lateinit var btnOpenWebCabinet: MaterialButton

    // Login code
    private lateinit var btnGetLoginCode: MaterialButton
    private lateinit var layoutLoginCode: LinearLayout
    private lateinit var progressLoginCode: ProgressBar
    private lateinit var tvLoginCode: TextView
    private lateinit var btnCopyLoginCode: MaterialButton
    private lateinit var tvLoginCodeDesc: TextView
    private lateinit var tvLoginCodeTimer: TextView
    private lateinit var tvLoginCodeHint: TextView
    private lateinit var ivLoginCodeQr: ImageView
    /**
     * Set when a code is generated and cleared when the countdown ends; copyLoginCode does nothing
     * while it is null.
     */
    private var currentLoginCode: String? = null
    /**
     * A CountDownTimer is not bound to the lifecycle, so it is held here for cancelling on restart
     * and in onDestroy.
     */
    private var loginCodeTimer: CountDownTimer? = null
    /**
     * The timer text's original colors, captured in initViews, so a new countdown can undo the
     * expired color that onFinish applies.
     */
    private var loginCodeTimerColors: android.content.res.ColorStateList? = null

    // Periodic expiry check
    private var expiryCheckJob: Job? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks the recent-apps preview, because this screen
        // shows the email, the user ID and a login code.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_subscription)

        // The order matters. Views must be bound before listeners and collectors use them, and
        // lifecycleScope starts on Dispatchers.Main.immediate, so observeState can call
        // updateSubscriptionUI with the current state before onCreate returns.
        initViews()
        setupListeners()
        initSubscriptionManager()
        observeState()
        loadSubFeatures()
        loadUsageStats()
        // This logs subscription_view with source=settings on every onCreate, including
        // re-creation after a configuration change.
        val analytics: FirebaseAnalytics = AnalyticsLogger.getAnalytics()
        val params = ParametersBuilder()
        params.param("source", "settings")
        analytics.logEvent("subscription_view", params.bundle)
    }

    override fun onResume() {
        super.onResume()
        // Refresh subscription status when returning to screen
        subscriptionManager.loadSubscriptionStatus()
        // Проверяем подписку при возврате на экран
        subscriptionManager.checkAndRefreshIfExpired()
        // Запускаем периодическую проверку
        startExpiryCheckJob()
    }

    override fun onPause() {
        super.onPause()
        // Останавливаем периодическую проверку
        stopExpiryCheckJob()
    }

    override fun onDestroy() {
        // lifecycleScope jobs are cancelled by the lifecycle anyway, but the CountDownTimer is not
        // and must be stopped here.
        super.onDestroy()
        stopExpiryCheckJob()
        subFeaturesJob?.cancel()
        loginCodeTimer?.cancel()
        loginCodeTimer = null
    }

    /**
     * Запускает периодическую проверку истечения подписки.
     */
    private fun startExpiryCheckJob() {
        expiryCheckJob?.cancel()
        expiryCheckJob = lifecycleScope.launch {
            // The first check in the loop comes one interval after start, because onResume has
            // just checked. Cancelling the job ends the loop inside delay.
            while (isActive) {
                delay(EXPIRY_CHECK_INTERVAL_MS)
                subscriptionManager.checkAndRefreshIfExpired()
            }
        }
    }

    /**
     * Останавливает периодическую проверку.
     */
    private fun stopExpiryCheckJob() {
        expiryCheckJob?.cancel()
        expiryCheckJob = null
    }

    private fun initViews() {
        btnClose = findViewById(R.id.btnClose)
        tvUserName = findViewById(R.id.tvUserName)
        tvUserEmail = findViewById(R.id.tvUserEmail)
        tvUserId = findViewById(R.id.tvUserId)
        tvSubscriptionStatus = findViewById(R.id.tvSubscriptionStatus)
        tvRenewalStatus = findViewById(R.id.tvRenewalStatus)
        btnManageSubscription = findViewById(R.id.btnManageSubscription)
        progressBar = findViewById(R.id.progressBar)
        layoutSubscription = findViewById(R.id.layoutSubscription)
        layoutFeatures = findViewById(R.id.layoutFeatures)
        layoutFeatureItems = findViewById(R.id.layoutFeatureItems)
        // The monthly-subscribe button from the shared layout is reused as the upgrade button;
        // setupListeners replaces its text and click action.
        btnUpgrade = findViewById(R.id.btnSubscribeMonthly)

        // Скрываем неактуальные секции экрана авторизации
        findViewById<View>(R.id.layoutLogin)?.visibility = View.GONE
        // These use safe calls, because findViewById returns null for IDs the inflated layout does
        // not contain.
        findViewById<View>(R.id.btnGoogleSignIn)?.visibility = View.GONE
        findViewById<View>(R.id.btnStartTrial)?.visibility = View.GONE
        findViewById<View>(R.id.btnSubscribeYearly)?.visibility = View.GONE
        findViewById<View>(R.id.btnLinkAccount)?.visibility = View.GONE
        findViewById<View>(R.id.btnRegister)?.visibility = View.GONE
        findViewById<View>(R.id.btnMergeAccounts)?.visibility = View.GONE
        findViewById<View>(R.id.btnRestorePurchases)?.visibility = View.GONE
        findViewById<View>(R.id.cardDeviceAccountWarning)?.visibility = View.GONE

        // Devices
        tvDeviceCount = findViewById(R.id.tvDeviceCount)
        progressDevices = findViewById(R.id.progressDevices)
        btnManageDevices = findViewById(R.id.btnManageDevices)

        // Usage stats
        tvTotalTime = findViewById(R.id.tvTotalTime)
        tvTotalTraffic = findViewById(R.id.tvTotalTraffic)
        // Make usage stats card clickable → opens StatisticsActivity
        findViewById<MaterialCardView>(R.id.cardUsageStats)?.apply {
            isClickable = true
            isFocusable = true
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            foreground = context.getDrawable(outValue.resourceId)
            setOnClickListener {
                startActivity(Intent(this@SubscriptionActivity, StatisticsActivity::class.java))
            }
        }
        tvTodayTime = findViewById(R.id.tvTodayTime)
        tvTodayTraffic = findViewById(R.id.tvTodayTraffic)

        // Actions
        btnLogout = findViewById(R.id.btnLogout)
        tvDeleteAccount = findViewById(R.id.tvDeleteAccount)

        // Web cabinet
        btnOpenWebCabinet = findViewById(R.id.btnOpenWebCabinet)

        // Login code
        btnGetLoginCode = findViewById(R.id.btnGetLoginCode)
        layoutLoginCode = findViewById(R.id.layoutLoginCode)
        progressLoginCode = findViewById(R.id.progressLoginCode)
        tvLoginCode = findViewById(R.id.tvLoginCode)
        btnCopyLoginCode = findViewById(R.id.btnCopyLoginCode)
        tvLoginCodeDesc = findViewById(R.id.tvLoginCodeDesc)
        tvLoginCodeTimer = findViewById(R.id.tvLoginCodeTimer)
        // Read before any timer runs, so the stored colors are the layout's own and not the
        // expired color.
        loginCodeTimerColors = tvLoginCodeTimer.textColors
        tvLoginCodeHint = findViewById(R.id.tvLoginCodeHint)
        ivLoginCodeQr = findViewById(R.id.ivLoginCodeQr)


        layoutSubscription.visibility = View.VISIBLE
    }


    private fun setupListeners() {
        btnClose.setOnClickListener { finish() }

        btnUpgrade.text = getString(R.string.upgrade_to_premium)

        btnUpgrade.setOnClickListener {
            openUrl(UPGRADE_URL)
        }

        btnManageDevices.setOnClickListener {
            startActivity(Intent(this, DevicesActivity::class.java))
        }

        btnLogout.setOnClickListener {
            showLogoutDialog()
        }

        tvDeleteAccount.setOnClickListener {
            val deleteUrl = ""
            if (deleteUrl.isNotEmpty()) {
                openUrl(deleteUrl)
            } else {
                showDeleteAccountDialog()
            }
        }

        btnOpenWebCabinet.setOnClickListener {
            openWebCabinet()
        }

        btnGetLoginCode.setOnClickListener {
            generateLoginCode()
        }

        btnCopyLoginCode.setOnClickListener {
            copyLoginCode()
        }
    }

    private fun initSubscriptionManager() {
        subscriptionManager = SubscriptionManager.getInstance(this)
    }

    private fun observeState() {
        // updateSubscriptionUI does not suspend, so collectLatest never cancels it part-way; each
        // emitted state is handled in full.
        lifecycleScope.launch {
            subscriptionManager.subscriptionState.collectLatest { state ->
                updateSubscriptionUI(state)
            }
        }

        lifecycleScope.launch {
            subscriptionManager.isLoading.collectLatest { isLoading ->
                progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Unknown shows a loading label and hides the upgrade and feature cards. Active fills the
     * title, the card style, the user info and triggers the renewal and device loads. Public so
     * other code can push a state directly.
     */
    fun updateSubscriptionUI(state: SubscriptionState) {
        when (state) {
            is SubscriptionState.Unknown -> {
                // Still loading - show nothing special
                tvSubscriptionStatus.text = getString(R.string.loading)
                btnUpgrade.visibility = View.GONE
                layoutFeatures.visibility = View.GONE
                val card = findViewById<com.google.android.material.card.MaterialCardView>(R.id.cardStatus)
                card?.setCardBackgroundColor(getColor(R.color.asmo_primary))
            }
            is SubscriptionState.Active -> {
                // Используем реальное имя подписки от сервера
                // Форматируем type только как fallback
                tvSubscriptionStatus.text = state.subscriptionName ?: state.subscriptionType
                    .replace("_", " ")
                    .split(" ")
                    .joinToString(" ") { word ->
                        if (word.equals("vpn", ignoreCase = true)) "VPN"
                        else word.replaceFirstChar { it.uppercase() }
                    }

                // Update card color based on actual subscription status
                val card = findViewById<com.google.android.material.card.MaterialCardView>(R.id.cardStatus)
                // An unlimited plan swaps the card background for a gradient with 12dp corners,
                // converted to pixels through the display density (at density 3.0 that is 36px).
                if (!state.hasLimits) {
                    // Unlimited subscription - green gradient
                    val cornerRadius = 12 * resources.displayMetrics.density
                    val gradientDrawable = android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        intArrayOf(
                            0xFF1B5E20.toInt(),  // dark green
                            0xFF2E7D32.toInt(),  // green
                            0xFF388E3C.toInt()   // light green
                        )
                    )
                    gradientDrawable.cornerRadius = cornerRadius
                    card?.background = gradientDrawable
                    btnUpgrade.visibility = View.GONE
                    layoutFeatures.visibility = View.GONE
                } else {
                    // hasLimits == true - limited subscription
                    btnUpgrade.visibility = View.VISIBLE
                }

                // Update renewal UI
                loadRenewal()

                // Update devices UI
                loadDevicesInfo()

                // User info - always show, with fallbacks
                tvUserName.text = subscriptionManager.getUserName() ?: getString(R.string.user)

                val email = subscriptionManager.getDisplayEmail()
                tvUserEmail.text = email ?: ""
                // A missing email hides the row entirely instead of leaving a blank line.
                tvUserEmail.visibility = if (email != null) View.VISIBLE else View.GONE

                val userId = subscriptionManager.getUserId()
                tvUserId.text = if (userId != null) "ID: $userId" else ""
                tvUserId.visibility = if (userId != null) View.VISIBLE else View.GONE
            }
        }
    }

    // ─── Features ─────────────────────────────────────────────────────────────

    private fun loadSubFeatures() {
        // Unlimited subscription: карточка уже скрыта в updateSubscriptionUI
        val currentState = subscriptionManager.subscriptionState.value
        // This reads the state once, when onCreate runs; if the state is still Unknown, loading
        // proceeds and the Active branch of updateSubscriptionUI later decides for unlimited
        // plans.
        if (currentState is SubscriptionState.Active && !currentState.hasLimits) {
            layoutFeatures.visibility = View.GONE
            return
        }

        // По умолчанию скрыта — покажем только если удастся загрузить
        layoutFeatures.visibility = View.GONE
        subFeaturesJob?.cancel()
        subFeaturesJob = lifecycleScope.launch {
            val plans = try {
                // The plans request runs off the main thread; any exception leaves the card hidden
                // and only logs at debug level.
                withContext(Dispatchers.IO) { ApiService.getPlans() }.plans
            } catch (e: Exception) {
                Log.d(TAG, "Failed to load plans for subFeatures: ${e.message}")
                // Карточка остаётся скрытой
                return@launch
            }
            if (isFinishing || isDestroyed) return@launch

            // The first plan in server order whose name does not start with asmo_vpn_free and that
            // has at least one sub-feature is used; if none matches, the card stays hidden.
            val plan = plans
                .firstOrNull { !it.name.startsWith("asmo_vpn_free") && !it.subFeatures.isNullOrEmpty() }
                ?: return@launch

            val features = plan.subFeatures ?: emptyList()
            if (features.isEmpty()) return@launch

            findViewById<TextView>(R.id.tvFeaturesTitle)?.text = getString(R.string.plan_features)
            UiHelpers.populate(layoutFeatureItems, features)
            layoutFeatures.visibility = View.VISIBLE
        }
    }

    // ─── Renewal / manage subscription ───────────────────────────────────────

    private fun loadRenewal() {
        // Without an auth token no request is made, and the renewal line and manage button keep
        // whatever they last showed.
        val token = subscriptionManager.getAuthToken() ?: return
        renewalJob?.cancel()
        renewalJob = lifecycleScope.launch {
            val loadedRenewal = try {
                withContext(Dispatchers.IO) { ApiService.getDetailedStatus(token, true) }.renewal
            } catch (e: Exception) {
                Log.d(TAG, "loadRenewal: ${e.message}")
                return@launch
            }
            if (isFinishing || isDestroyed) return@launch
            // Stored before rendering, so the paid-deletion warning can later reuse this renewal's
            // manage link.
            renewal = loadedRenewal
            renderRenewal(loadedRenewal)
        }
    }

    private fun renderRenewal(renewal: SubscriptionRenewal?) {
        // autoRenew true shows the next charge date, or the no-date text if that date is missing
        // or unparsable. false or null shows the expiry date, or nothing if it is unparsable. A
        // null text hides the row.
        val text = run {
            if (renewal == null) return@run null
            if (renewal.autoRenew == true) {
                val date = formatEndDate(renewal.nextChargeAt)
                if (date == null) getString(R.string.subscription_renewal_auto_nodate)
                else getString(R.string.subscription_renewal_auto, date)
            } else {
                val date = formatEndDate(renewal.expiresAt)
                date?.let { getString(R.string.subscription_renewal_until, it) }
            }
        }
        tvRenewalStatus.text = text ?: ""
        tvRenewalStatus.visibility = if (text != null) View.VISIBLE else View.GONE

        val action = renewal?.manageAction
        val actionType = action?.type?.lowercase()
        when {
            // Store-managed subscriptions (type appstore or playstore, in any case) open the
            // in-app paywall tab instead of a web link.
            renewal?.manageAction != null && (actionType == "appstore" || actionType == "playstore") -> {
                btnManageSubscription.visibility = View.VISIBLE
                btnManageSubscription.text = getString(R.string.subscription_manage)
                btnManageSubscription.setOnClickListener { openPaywallTab() }
            }
            else -> {
                // Any other action shows the button only when manageUrl yields an http(s) link;
                // the click listener is replaced on every render, so it always opens the current
                // link.
                val url = manageUrl(renewal?.manageAction)
                btnManageSubscription.visibility = if (url != null) View.VISIBLE else View.GONE
                if (url != null) {
                    btnManageSubscription.text = manageLabel(renewal?.manageAction)
                    btnManageSubscription.setOnClickListener { openUrl(url) }
                }
            }
        }
    }

    private fun openPaywallTab() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing SimpleConnectActivity and drops whatever
        // sits above it. The extra selected_tab_id asks it for the paywall tab, and this screen
        // then finishes.
        val intent = Intent(this, com.dalrinia.vpn.ui.SimpleConnectActivity::class.java).apply {
            putExtra("selected_tab_id", R.id.nav_paywall)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(intent)
        finish()
    }

    private fun manageUrl(action: RenewalManageAction?): String? {
        // The type is compared exactly and case-sensitively with none here, unlike the lowercased
        // check in renderRenewal.
        if (action == null || action.type == "none") return null
        val url = action.url?.trim() ?: ""
        // Only http and https schemes pass, in any letter case, after trimming; a market: or
        // intent: link, or an empty one, gives null.
        return if (url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)) url else null
    }

    private fun manageLabel(action: RenewalManageAction?): String {
        // Known label keys map to localized strings; otherwise a non-blank server label is used,
        // and the default is the manage text.
        return when (action?.labelKey) {
            "manage" -> getString(R.string.subscription_manage)
            "renew" -> getString(R.string.subscription_renew)
            else -> action?.label?.takeIf { it.isNotBlank() } ?: getString(R.string.subscription_manage)
        }
    }

    fun openUrl(url: String) {
        // Any failure, such as no app being able to handle the link, is swallowed with no feedback
        // to the user.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // ignore
        }
    }

    private fun formatEndDate(dateStr: String?): String? {
        if (dateStr.isNullOrBlank()) return null
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // A trailing Z switches parsing to UTC; without it the time is read in the device's
            // default zone.
            if (dateStr.trimEnd().endsWith('Z')) format.timeZone = TimeZone.getTimeZone("UTC")
            // The fraction and the Z are cut off, so a timestamp with milliseconds and a Z still
            // matches the pattern. parse reads only from the start, so text after the seconds is
            // ignored.
            format.parse(dateStr.substringBefore('.').substringBefore('Z'))?.let {
                // App-selected locale first, otherwise the default one
                val appLocales = AppCompatDelegate.getApplicationLocales()
                // The date is formatted as dd.MM.yyyy in the first app-selected locale, or in
                // BrowserLauncher.defaultLocale() when none is set. Any parse error returns null,
                // and callers treat null as no date.
                val locale = (if (appLocales.isEmpty) null else appLocales[0]) ?: BrowserLauncher.defaultLocale()
                SimpleDateFormat("dd.MM.yyyy", locale).format(it)
            }
        } catch (_: Exception) { null }
    }

    private fun loadDevicesInfo() {
        val limit = try {
            // The device limit comes from the status cached in MmkvManager, not from the network;
            // a read error counts as no limit.
            val status = com.dalrinia.vpn.handler.MmkvManager.decodeSubscriptionStatus()
            status?.devicesLimit
        } catch (_: Exception) {
            null
        }
        val authToken = subscriptionManager.getAuthToken()

        // A missing or non-positive limit or a missing token shows a dash with no request. It also
        // keeps showDevices from dividing by zero.
        if (limit == null || limit <= 0 || authToken == null) {
            tvDeviceCount.text = "—"
            progressDevices.progress = 0
            return
        }

        // Показываем кешированные данные сразу
        showDevices(com.dalrinia.vpn.handler.StatsCache.loadDevices(), limit)

        // Загружаем актуальные активные устройства сервера
        lifecycleScope.launch {
            val active = try {
                val count = withContext(Dispatchers.IO) {
                    // Active devices are counted. If none are active, the total list size is used
                    // instead, with a floor of 1. For example, three devices with none active
                    // gives 3, an empty list gives 1, and two active devices give 2.
                    val devices = ApiService.getUserDevices(authToken).devices
                    devices.count { it.isActiveValue }
                        .takeIf { it >= 1 }
                        ?: devices.size.coerceAtLeast(1)
                }.coerceAtLeast(1)
                // Only a successful count is cached; on failure the cached value already shown
                // stays in place.
                com.dalrinia.vpn.handler.StatsCache.saveDevices(count)
                count
            } catch (_: Exception) {
                null
            }
            if (active != null && !isFinishing && !isDestroyed) {
                showDevices(active, limit)
            }
        }
    }

    private fun showDevices(active: Int?, limit: Int) {
        tvDeviceCount.text = if (active != null) "$active / $limit" else "— / $limit"
        // Progress is the percentage of the limit, clamped to 0 to 100. For example, 3 of 5 gives
        // 60, and 7 of 5 computes 140, which is shown as 100.
        progressDevices.progress = if (active != null) (active * 100 / limit).coerceIn(0, 100) else 0
    }

    private fun loadUsageStats() {
        // Without a token, not even the cached usage is shown.
        val authToken = subscriptionManager.getAuthToken() ?: return

        // Показываем кешированные данные сразу
        val cached = com.dalrinia.vpn.handler.StatsCache.loadUsage()
        if (cached != null) showUsage(cached)

        // Обновляем с сервера в фоне
        lifecycleScope.launch {
            try {
                val usageResponse = withContext(Dispatchers.IO) {
                    ApiService.getUsageStats(authToken)
                }
                if (!isFinishing && !isDestroyed) {
                    // Only successful responses are cached, but the response is displayed either
                    // way.
                    if (usageResponse.success) {
                        com.dalrinia.vpn.handler.StatsCache.saveUsage(usageResponse)
                    }
                    showUsage(usageResponse)
                }
            } catch (e: Exception) {
                Log.d(TAG, "Failed to load usage stats: ${e.message}")
            }
        }
    }

    private fun showUsage(usageResponse: UsageStatsResponse) {
        tvTotalTime.text = usageResponse.totalTimeFormatted
        tvTotalTraffic.text = usageResponse.totalVolumeFormatted
        tvTodayTime.text = usageResponse.todayTimeFormatted
        tvTodayTraffic.text = usageResponse.todayVolumeFormatted
    }

    private fun performLogout() {
        // Stop VPN before logout to ensure clean disconnect
        try {
            // The VPN is stopped before the session is cleared; a failure is logged and logout
            // continues.
            V2RayServiceManager.stopVService(this, "account_logout")
        } catch (e: Exception) {
            Log.d(TAG, "VPN stop during logout failed (non-fatal): ${e.message}")
        }
        subscriptionManager.logout()
        // Navigate to AsmoAuthActivity
        val siteUrl = StringTable.getWebsiteDomain()
        val isFreeVersion = com.dalrinia.vpn.config.DistributionConfig.isFreeVersion
        // The auth screen opens in normal mode with skip enabled; the guest option is offered only
        // in the free distribution. CLEAR_TASK removes this activity too, so no finish call is
        // needed.
        val intent = Intent(this, AsmoAuthActivity::class.java).apply {
            putExtra("asmoauth.link_mode", false)
            putExtra("asmoauth.show_skip", true)
            putExtra("asmoauth.show_guest", isFreeVersion)
            putExtra("asmoauth.app_name", "DALRINIA VPN")
            putExtra("asmoauth.website_domain", siteUrl)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    private fun showLogoutDialog() {
        AlertDialogBuilder(this)
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_confirmation)
            .setPositiveButton(R.string.yes) { _, _ ->
                performLogout()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * confirmPaidDeletion is false on the first request and true when reopened from the
     * paid-subscription warning. The positive button is given a null listener and replaced after
     * show, so a tap does not auto-dismiss the dialog while the request runs; setCancelable(false)
     * blocks Back.
     */
    private fun showDeleteAccountDialog(confirmPaidDeletion: Boolean = false) {
        val dialog = AlertDialogBuilder(this)
            .setTitle(R.string.account_delete_confirm_title)
            .setMessage(R.string.account_delete_confirm_message)
            .setPositiveButton(R.string.yes, null)
            .setNegativeButton(R.string.no, null)
            .setCancelable(false)
            .create()

        // Buttons exist only once the dialog is shown
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

            positiveButton.setOnClickListener {
                // Both buttons are disabled so the request cannot be sent twice or the dialog
                // abandoned mid-request.
                positiveButton.isEnabled = false
                negativeButton.isEnabled = false
                progressBar.visibility = View.VISIBLE

                // There are three outcomes: success restarts the app via onAccountDeleted, an
                // error re-enables the buttons with a toast, and a paid-subscription block closes
                // this dialog and explains the block.
                subscriptionManager.deleteAccount(
                    onSuccess = { onAccountDeleted(this, dialog) },
                    onError = { error ->
                        if (!isFinishing && !isDestroyed) {
                            progressBar.visibility = View.GONE
                            positiveButton.isEnabled = true
                            negativeButton.isEnabled = true
                            Toast.makeText(
                                this,
                                error.ifBlank { getString(R.string.account_link_error) },
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    confirmPaidSubscription = confirmPaidDeletion,
                    onPaidSubscription = { blockResponse ->
                        if (!isFinishing && !isDestroyed) {
                            progressBar.visibility = View.GONE
                            dialog.dismiss()
                            showPaidSubscriptionWarning(blockResponse as PaidSubscriptionBlockResponse)
                        }
                    }
                )
            }
        }
        dialog.show()
    }

    private fun showPaidSubscriptionWarning(response: PaidSubscriptionBlockResponse) {
        // A blank or missing plan name falls back to the generic premium label; the date variant
        // is used only when endDate parses.
        val planName = response.subscription?.planName?.takeIf { it.isNotBlank() }
            ?: getString(R.string.account_subscription_premium)
        val endDate = formatEndDate(response.subscription?.endDate)
        val message = buildString {
            append(
                if (endDate != null) {
                    getString(R.string.account_delete_paid_message_until, planName, endDate)
                } else {
                    getString(R.string.account_delete_paid_message, planName)
                }
            )
            // A non-blank server message is appended after a blank line.
            response.message?.takeIf { it.isNotBlank() }?.let {
                append("\n\n")
                append(it)
            }
        }

        // Open subscriptions uses the manage link of the last loaded renewal, or the fixed store
        // subscriptions page. Delete anyway reopens the confirmation with confirmPaidDeletion set
        // to true.
        AlertDialogBuilder(this)
            .setTitle(R.string.account_delete_paid_title)
            .setMessage(message)
            .setPositiveButton(R.string.account_delete_paid_open_subscriptions) { _, _ ->
                val url = manageUrl(renewal?.manageAction)
                    ?: "https://play.google.com/store/account/subscriptions"
                openUrl(url)
            }
            .setNeutralButton(R.string.account_delete_paid_delete_anyway) { _, _ ->
                showDeleteAccountDialog(confirmPaidDeletion = true)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openWebCabinet() {
        // Without a token, nothing happens. Otherwise the button is disabled and relabelled until
        // the finally block restores it, including on early return and failure.
        val authToken = subscriptionManager.getAuthToken() ?: return
        btnOpenWebCabinet.isEnabled = false
        btnOpenWebCabinet.text = getString(R.string.web_cabinet_opening)

        lifecycleScope.launch {
            try {
                val token = withContext(Dispatchers.IO) {
                    ApiService.generateWebCabinetLink(authToken)
                }
                if (isFinishing || isDestroyed) return@launch
                // A blank link is treated as a failure, so the user sees the generic error toast.
                if (token.url.isBlank()) throw Exception("empty url")
                openExternal(WebCabinetLauncher.withAppMark(token.url))
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to open web cabinet", e)
                if (!isFinishing && !isDestroyed) {
                    // An HTTP 429 response gets the rate-limit message; every other failure gets
                    // the generic web-cabinet error.
                    val isRateLimit = e is HttpException && e.code == 429
                    val msgRes = if (isRateLimit) R.string.web_cabinet_rate_limited else R.string.web_cabinet_error
                    Toast.makeText(this@SubscriptionActivity, msgRes, Toast.LENGTH_LONG).show()
                }
            } finally {
                if (!isFinishing && !isDestroyed) {
                    btnOpenWebCabinet.isEnabled = true
                    btnOpenWebCabinet.text = getString(R.string.web_cabinet_open)
                }
            }
        }
    }

    private fun openExternal(url: String) {
        val uri = Uri.parse(url)
        try {
            // A Custom Tab is tried first when some app resolves it. If building or launching it
            // throws, or nothing resolves it, the code falls back to a plain ACTION_VIEW intent,
            // and then to an error toast.
            val intent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            intent.intent.data = uri
            if (intent.intent.resolveActivity(packageManager) != null) {
                startActivity(intent.intent)
                return
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "CustomTabs launch failed, falling back to ACTION_VIEW", e)
        }
        val browserIntent = Intent(Intent.ACTION_VIEW, uri)
        if (browserIntent.resolveActivity(packageManager) != null) {
            startActivity(browserIntent)
        } else {
            Toast.makeText(this, R.string.web_cabinet_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun generateLoginCode() {
        val authToken = subscriptionManager.getAuthToken() ?: return

        // Прячем hint, показываем контейнер с индикатором загрузки
        tvLoginCodeHint.visibility = View.GONE
        layoutLoginCode.visibility = View.VISIBLE
        progressLoginCode.visibility = View.VISIBLE
        tvLoginCode.visibility = View.GONE
        btnCopyLoginCode.visibility = View.GONE
        tvLoginCodeDesc.visibility = View.GONE
        tvLoginCodeTimer.visibility = View.GONE
        ivLoginCodeQr.visibility = View.GONE
        btnGetLoginCode.isEnabled = false

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiService.generateQrToken(authToken)
                }
                if (isFinishing || isDestroyed) return@launch

                // Stored before the QR is drawn, so copying works as soon as the code appears.
                currentLoginCode = response.shortCode

                // Убираем индикатор, показываем код и QR
                progressLoginCode.visibility = View.GONE
                tvLoginCode.text = response.shortCode
                tvLoginCode.visibility = View.VISIBLE
                btnCopyLoginCode.visibility = View.VISIBLE
                tvLoginCodeDesc.visibility = View.VISIBLE
                tvLoginCodeTimer.visibility = View.VISIBLE

                // Генерируем QR-код в фоне
                val qrBitmap = withContext(Dispatchers.Default) {
                    // The QR is drawn at 200 pixels on the Default dispatcher to keep pixel work
                    // off the main thread; empty qrData falls back to encoding the short code.
                    generateQrBitmap(response.qrData.ifEmpty { response.shortCode }, 200)
                }
                if (!isFinishing && !isDestroyed) {
                    ivLoginCodeQr.setImageBitmap(qrBitmap)
                    ivLoginCodeQr.visibility = View.VISIBLE
                    // The 30-minute countdown starts only once the QR is shown, and the button
                    // turns into a refresh action.
                    startLoginCodeTimer()
                    btnGetLoginCode.text = getString(R.string.login_code_refresh)
                    btnGetLoginCode.isEnabled = true
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to generate login code", e)
                if (!isFinishing && !isDestroyed) {
                    progressLoginCode.visibility = View.GONE
                    // On failure the whole container is hidden again and the hint returns.
                    layoutLoginCode.visibility = View.GONE
                    tvLoginCodeHint.visibility = View.VISIBLE
                    btnGetLoginCode.isEnabled = true
                    Toast.makeText(this@SubscriptionActivity, R.string.login_code_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun copyLoginCode() {
        val code = currentLoginCode ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("login_code", code)
        // Both branches mark the clip as sensitive so clipboard previews can hide the code; older
        // versions set the same extra key by its literal name because the constant is not
        // available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        } else {
            clip.description.extras = PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, R.string.login_code_copied, Toast.LENGTH_SHORT).show()
    }

    private fun startLoginCodeTimer() {
        loginCodeTimer?.cancel()
        // The original color is restored and any previous timer cancelled, so a refresh restarts a
        // clean countdown.
        loginCodeTimerColors?.let { tvLoginCodeTimer.setTextColor(it) }
        // 1,800,000 ms is 30 minutes, ticking once per second.
        loginCodeTimer = object : CountDownTimer(1_800_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                if (isFinishing || isDestroyed) { cancel(); return }
                // For example, 125,000 ms left gives minutes 2 and seconds 5 for the formatted
                // timer string.
                val minutes = millisUntilFinished / 60_000
                val seconds = (millisUntilFinished % 60_000) / 1_000
                tvLoginCodeTimer.text = getString(R.string.login_code_timer, minutes, seconds)
            }
            // On expiry the timer text turns to a fixed color and the stored code is cleared, so
            // the copy button stops working.
            override fun onFinish() {
                if (isFinishing || isDestroyed) return
                tvLoginCodeTimer.text = getString(R.string.login_code_expired)
                tvLoginCodeTimer.setTextColor(android.graphics.Color.parseColor("#F44336"))
                currentLoginCode = null
            }
        }.start()
    }

    /**
     * Dark modules of the matrix from UiHelpers.encodeQr become black pixels and the rest white,
     * set one pixel at a time (40,000 calls for size 200). Callers run it off the main thread.
     */
    fun generateQrBitmap(content: String, size: Int): Bitmap {
        val bitMatrix = UiHelpers.encodeQr(content, size, size, null)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) {
            for (y in 0 until size) {
                bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        return bitmap
    }

}
