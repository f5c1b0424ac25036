/*
 * Runs the app's main screen: a bottom-navigation bar whose tabs are fragments kept alive and
 * shown or hidden by tag, under a header with avatar and connection status. onCreate sets up
 * edge-to-edge insets, the tab menu, the one-time post-registration paywall, and observers that
 * turn the view model's connection string and subscription changes into ConnectionStatusStore
 * updates, plus several collectors that live as long as lifecycleScope. onResume repeats refresh
 * work on each return: policy and protection sync, gift redemption, limit polling, the
 * reconnect-failure notice, and moving the selection off a service-account config when a personal
 * one exists. Deep links and tab ids arrive through the launch intent and onNewIntent and are
 * routed by handleDeepLinkIntent. Process-wide state sits in the companion: reported promo send
 * ids and a guard against overlapping post-registration status fetches.
 */
package com.dalrinia.vpn.ui

import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.core.ActivityMainBinding
import app.core.CabinetLinks
import app.core.ConnectionState
import app.core.ConnectionStatusStore
import app.core.ForegroundServiceHelper
import app.core.SubscriptionWatcher
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.AutoFailoverManager
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.DeadLocationPrefs
import com.dalrinia.vpn.handler.MeSync
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.PendingGiftCode
import com.dalrinia.vpn.handler.PersonalSubscriptionCleanup
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.PushNotificationManager
import com.dalrinia.vpn.handler.PushReminderHost
import com.dalrinia.vpn.handler.SilentTunnelManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.handler.WebCabinetLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.LimitPoller
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionActivity
import com.dalrinia.vpn.subscription.SubscriptionManager
import app.core.SimpleConnectLifecycleTask
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet
import com.dalrinia.vpn.ui.protection.ProtectionFragment
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import com.dalrinia.vpn.viewmodel.MainViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * currentFragmentTag is the only record of which tab is visible; it is saved in
 * onSaveInstanceState and drives both switchFragment and restoreFragment.
 */
class SimpleConnectActivity : BaseActivity() {
    val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    val viewModel: MainViewModel by viewModels()
    /**
     * Null until the first switchFragment or restore; switchFragment returns early when the
     * requested tag equals it, so it must always match the fragment actually shown.
     */
    private var currentFragmentTag: String? = null
    /**
     * Tags walked by restoreFragment after recreation; they must match the tags switchFragment is
     * called with for each tab.
     */
    private val tabTags = listOf("vpn", "protection", "configs", "speed_test", "more")
    /**
     * Session-tracking coroutine from onResume; it is cancelled and replaced on every resume, so
     * at most one runs.
     */
    private var reconnectJob: Job? = null
    /**
     * Reconnect-failure dialog from onResume, kept so a later resume can dismiss it before showing
     * a new one and onDestroy can dismiss it.
     */
    private var noticeDialog: AlertDialog? = null
    private var secondaryDialog: AlertDialog? = null

    /**
     * Registered in onStart and unregistered in onStop, so profile-updated broadcasts refresh the
     * avatar and start a server sync only while the screen is visible.
     */
    private val profileUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshProfile(true)
        }
    }

    init {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshProfile(true)
        }
    }

    // Only enabled on the speed test tab: back returns to the VPN tab.
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        // Enabled only through updateBackCallbackState; while disabled, the dispatcher skips it
        // and the default back handling runs.
        override fun handleOnBackPressed() {
            if (currentFragmentTag == "speed_test") {
                // Setting selectedItemId fires the item-selected listener, which calls
                // switchFragment and so recomputes whether this callback stays enabled.
                binding.bottomNav.selectedItemId = R.id.nav_vpn
            }
        }
    }

    /**
     * Does nothing without a deep_link extra. Logs the push-open event, reports the promo open,
     * then routes: a target parsed by PushNotificationManager picks a tab or an Activity; an
     * unparsed link starting with "account" opens the More tab and one starting with "http" is
     * opened as a URL. The extras are removed, so a later call with the same Intent object returns
     * at once.
     */
    private fun handleDeepLinkIntent(intent: Intent?) {
        val deepLink = intent?.getStringExtra("deep_link") ?: return
        intent.getStringExtra("campaign_id")?.let { campaignId ->
            Firebase.analytics.logEvent("push_notification_open") {
                param("campaign_id", campaignId)
            }
        }
        // Report each promo send only once per process.
        val promoId = intent.getStringExtra("promo_id")
        val sendId = intent.getStringExtra("send_id")
        // Both ids must be non-blank; add runs last, so a blank promo id leaves the send id
        // unrecorded, and add returns false for a send id already seen.
        if (!promoId.isNullOrBlank() && !sendId.isNullOrBlank() && promoSendIds.add(sendId)) {
            Asmo360AnalyticsApi.reportCritical(
                stage = "promo_opened",
                extra = mapOf("promoId" to promoId, "sendId" to sendId, "platform" to "android"),
            )
        }
        // Removed whether or not they were reported, so a reused intent can't report the promo
        // again.
        intent.removeExtra("promo_id")
        intent.removeExtra("send_id")
        // A null target means the link wasn't recognised; the fallback branches below then look
        // only at its prefix.
        val target = PushNotificationManager.handleDeepLink(deepLink)
        if (target != null) {
            when (target.target) {
                PushNotificationManager.DeepLinkTarget.HOME, PushNotificationManager.DeepLinkTarget.SERVERS -> {
                    binding.bottomNav.selectedItemId = R.id.nav_vpn
                }
                PushNotificationManager.DeepLinkTarget.ACCOUNT,
                PushNotificationManager.DeepLinkTarget.SUBSCRIPTION -> {
                    startActivity(Intent(this, SubscriptionActivity::class.java))
                }
                PushNotificationManager.DeepLinkTarget.SETTINGS,
                PushNotificationManager.DeepLinkTarget.SETTINGS_PROTOCOL,
                PushNotificationManager.DeepLinkTarget.SETTINGS_NOTIFICATIONS -> {
                    binding.bottomNav.selectedItemId = R.id.nav_more
                }
                PushNotificationManager.DeepLinkTarget.PRIVACY_POLICY,
                PushNotificationManager.DeepLinkTarget.TERMS -> {
                    startActivity(Intent(this, LegalActivity::class.java))
                }
                PushNotificationManager.DeepLinkTarget.SPEEDTEST -> {
                    startActivity(Intent(this, SpeedTestHistoryActivity::class.java))
                }
                PushNotificationManager.DeepLinkTarget.UPDATE -> {
                    startActivity(Intent(this, CheckUpdateActivity::class.java))
                }
                PushNotificationManager.DeepLinkTarget.WEB_URL -> {
                    target.url?.let { openUrl(it) }
                }
            }
        } else if (deepLink.startsWith("account")) {
            binding.bottomNav.selectedItemId = R.id.nav_more
        } else if (deepLink.startsWith("http")) {
            openUrl(deepLink)
        }
        intent.removeExtra("deep_link")
    }

    /**
     * The placeholder shows while loading and the same icon is the error drawable, which Glide
     * also shows for a null url. DiskCacheStrategy.ALL caches both the source and the cropped
     * result, so refreshes of the same URL can be served from disk.
     */
    private fun loadAvatar(url: String?) {
        Glide.with(this)
            .load(url)
            .circleCrop()
            .placeholder(R.drawable.ic_account_circle_24)
            .error(R.drawable.ic_account_circle_24)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(binding.toolbarAvatar)
    }

    private fun showGiftRedeemSheet() {
        // A gift can only be redeemed by a logged-in account.
        val token = SecureAuthStore.getToken()
        if (token.isNullOrBlank()) return
        // Peeking before take leaves the code staged when fragment state is already saved, so a
        // later onResume can still show it.
        if (PendingGiftCode.INSTANCE.peek() == null || supportFragmentManager.isStateSaved) return
        val code = PendingGiftCode.INSTANCE.take() ?: return
        if (supportFragmentManager.isStateSaved) return
        // onResume and onWindowFocusChanged can both reach this; the tag lookup keeps a second
        // sheet from stacking on an open one.
        if (supportFragmentManager.findFragmentByTag("GiftRedeemSheet") != null) return
        GiftRedeemBottomSheet().apply {
            arguments = Bundle().apply { putString("code", code) }
        }.show(supportFragmentManager, "GiftRedeemSheet")
    }

    /** Shows the paywall sheet unless one is already visible. */
    private fun showPaywallSheet() {
        // DialogFragment.show commits a transaction, which throws after onSaveInstanceState, so
        // the sheet is skipped once the Activity is finishing, destroyed or past saving state.
        if (isFinishing || isDestroyed || supportFragmentManager.isStateSaved) return
        if (supportFragmentManager.isStateSaved) return
        // An existing sheet under this tag means one is already open, so neither a second sheet
        // nor a second analytics event is produced.
        if (supportFragmentManager.findFragmentByTag("PaywallBottomSheet") != null) return

        // Reported only when a sheet is about to be shown, from both the tab and the
        // post-registration paths, with the same source value.
        Asmo360AnalyticsApi.reportInteraction(
            event = "paywall_cta_tapped",
            context = mapOf("source" to "post_registration"),
        )

        PaywallBottomSheet().apply {
            arguments = Bundle().apply {
                putBoolean("onboarding", false)
            }
        }.show(supportFragmentManager, "PaywallBottomSheet")
    }

    /**
     * The selection listener's nav_paywall branch opens the sheet instead of switching fragments,
     * so currentFragmentTag stays on the previous tab.
     */
    fun showPaywallTab() {
        binding.bottomNav.menu.findItem(R.id.nav_paywall)?.isVisible = true
        binding.bottomNav.selectedItemId = R.id.nav_paywall
    }

    /**
     * Cabinet URLs open through WebCabinetLauncher rather than a browser; any other URL goes to
     * ACTION_VIEW, and a failure such as no handling app is logged and dropped.
     */
    private fun openUrl(url: String) {
        if (CabinetLinks.isCabinetUrl(url)) {
            WebCabinetLauncher.open(this, lifecycleScope)
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.w("SimpleConnect", "web url open failed: " + e.message)
        }
    }

    /**
     * Appends the selected server's last measured delay to the connected text. Null or 0 means no
     * measurement and gives the plain text; a positive value such as 85 gives the connected string
     * plus " · 85ms" and passes 85 to the store; a negative value gives the timeout text.
     */
    private fun showConnectedStatus() {
        val guid = MmkvManager.getSelectServer()
        val delayInfo = guid?.let { MmkvManager.decodeServerAffiliationInfo(it) }
        val delay = delayInfo?.testDelayMillis
        if (delay == null || delay == 0L) {
            ConnectionStatusStore.setStatus(
                ConnectionState.CONNECTED,
                getString(R.string.status_connected)
            )
        } else {
            val text = if (delay > 0) {
                "${getString(R.string.status_connected)} · ${delay}ms"
            } else {
                "${getString(R.string.status_connected)} · Timeout"
            }
            ConnectionStatusStore.setStatus(
                ConnectionState.CONNECTED,
                text,
                delay,
            )
        }
    }

    /**
     * Maps the view model's status string onto ConnectionStatusStore. Limit copy wins over the
     * status when the limit is exhausted and no unprotected subscription exists, unless a tunnel
     * is active and the policy hides the speed notice; both limit texts are reported as
     * CONNECTING. Example: limit exhausted, status "disconnected", no service running gives
     * daily_limit_reached.
     */
    fun updateConnectionStatus(status: String?) {
        val isLimited = viewModel.isLimitExhausted() && !MainViewModel.hasUnprotectedSubscription()
        // A running service counts as active even while the status string says otherwise.
        val isActiveStatus = status == "connected"
            || TrustTunnelServiceManager.isRunning()
            || V2RayServiceManager.isRunning()
        val showLimitCopy = isLimited && (!isActiveStatus || ClientPolicy.INSTANCE.showLimitSpeedNotice)
        if (showLimitCopy) {
            // Same test as isActiveStatus: an active tunnel gets the throttled text, an idle one
            // the limit-reached text.
            val statusAfterReset = status == "connected"
                || TrustTunnelServiceManager.isRunning()
                || V2RayServiceManager.isRunning()
            ConnectionStatusStore.setStatus(
                ConnectionState.CONNECTING,
                getString(if (statusAfterReset) R.string.connect_sub_throttled else R.string.daily_limit_reached)
            )
        } else when (status) {
            "connecting" -> ConnectionStatusStore.setStatus(
                ConnectionState.CONNECTING,
                getString(R.string.connection_connecting)
            )
            "verifying" -> ConnectionStatusStore.setStatus(
                ConnectionState.CONNECTING,
                getString(R.string.connection_connecting),
            )
            "connected" -> showConnectedStatus()
            "disconnecting" -> ConnectionStatusStore.setStatus(
                ConnectionState.CONNECTING,
                getString(R.string.connection_disconnecting)
            )
            else -> ConnectionStatusStore.setStatus(
                ConnectionState.DISCONNECTED,
                getString(R.string.status_disconnected)
            )
        }
    }

    /** Tells the user to contact support; closing the dialog clears the flag. */
    fun showContactSupportDialog(manager: SubscriptionManager) {
        // The dismiss listener fires for the button, back and outside taps alike, so any way of
        // closing clears the flag.
        AlertDialog.Builder(this).setTitle(R.string.contact_support_title).setMessage(R.string.contact_support_message)
            .setPositiveButton(R.string.problem_got_it, null).setOnDismissListener { manager.dismissNeedsContactSupport() }.show()
    }

    /**
     * Always reloads the avatar from the stored URL. Only with disableCache does it start a
     * MeSync, and only when a token exists; without a token it returns after the avatar.
     */
    fun refreshProfile(disableCache: Boolean) {
        val store = SecureAuthStore
        loadAvatar(store.getUserAvatar())
        if (disableCache) {
            val token = store.getToken() ?: return
            lifecycleScope.launch {
                MeSync.sync(this@SimpleConnectActivity, token, null)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The worker needs the selected guid, its decoded config and that config's subscription;
        // any missing link in that chain skips the enqueue.
        lifecycleScope.launch {
            val guid = MmkvManager.getSelectServer()
            val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
            val cfg = profile?.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
            // The sync worker is enqueued only when the selected config belongs to a subscription
            // and is a TrustTunnel config.
            if (cfg != null && guid != null
                && profile.configType == com.dalrinia.transport.dto.EConfigType.TRUSTTUNNEL
            ) {
                com.dalrinia.vpn.handler.SubscriptionSyncWorker.enqueue(
                    this@SimpleConnectActivity, cfg, guid,
                )
            }
        }
        // Content now draws under the system bars with transparent bar colours, so the inset
        // listeners below pad the header and coordinator themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = 0x00000000
        @Suppress("DEPRECATION")
        window.navigationBarColor = 0x00000000
        setContentView(binding.root)

        // The header takes the status bar height as top padding; the insets are returned
        // unconsumed so the other listeners still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.header) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = systemBars.top)
            insets
        }
        // The coordinator is moved by margins, and requestLayout is needed because changed layout
        // params only apply on the next layout pass.
        ViewCompat.setOnApplyWindowInsetsListener(binding.coordinator) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = systemBars.top
                bottomMargin = systemBars.bottom
            }
            v.requestLayout()
            insets
        }

        // Keep the nav bar's own bottom padding instead of padding for system insets.
        if (!resources.getBoolean(R.bool.tab_nav_pad_system_insets)) {
            // Captured once, before any insets are applied, so the listener keeps reapplying the
            // layout's own value.
            val paddingBottom = binding.bottomNav.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(binding.bottomNav) { v, insets ->
                v.updatePadding(bottom = paddingBottom)
                insets
            }
        }
        // Only bounds that moved ask for another pass: the listeners run on every layout, so an
        // unconditional request would lay the screen out again on every frame.
        val syncLayout = View.OnLayoutChangeListener { _, l, t, r, b, l0, t0, r0, b0 ->
            if (l != l0 || t != t0 || r != r0 || b != b0) binding.coordinator.requestLayout()
        }
        // One listener on three views: a bounds change in any of them lays the coordinator out
        // again.
        binding.header.addOnLayoutChangeListener(syncLayout)
        binding.coordinator.addOnLayoutChangeListener(syncLayout)
        binding.root.addOnLayoutChangeListener(syncLayout)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = resources.getBoolean(R.bool.theme_light_bars)
        }

        // Runs after each global layout, keeping the coordinator's bottom padding equal to the nav
        // bar height so content isn't hidden behind the bar.
        binding.bottomNav.viewTreeObserver.addOnGlobalLayoutListener {
            binding.coordinator.updatePadding(bottom = binding.bottomNav.height)
        }

        // Without the protection tab, speed test takes its place in the menu.
        if (!ProtectionSync.enabledInBuild) {
            // updateBackCallbackState checks the same build flag when deciding whether back is
            // intercepted on the speed test tab.
            binding.bottomNav.menu.removeItem(R.id.nav_protection)
            if (DistributionConfig.hasSpeedTest
                && binding.bottomNav.menu.findItem(R.id.nav_speed_test) == null) {
                // Added only when the menu lacks the item, so the speed test entry appears once.
                binding.bottomNav.menu.add(0, R.id.nav_speed_test, 5, R.string.tab_speed_test)
                    .setIcon(R.drawable.ic_speed)
            }
        }
        if (!DistributionConfig.hasSpeedTest) {
            binding.bottomNav.menu.findItem(R.id.nav_speed_test)?.isVisible = false
        }
        // Without maps the VPN tab is hidden and a fresh launch starts on the configs tab instead.
        if (!DistributionConfig.hasMaps) {
            binding.bottomNav.menu.findItem(R.id.nav_vpn)?.isVisible = false
        }
        // Each tab id maps to a tag and a factory; switchFragment calls the factory only the first
        // time a tag is seen and later shows the kept instance. The paywall id opens a sheet
        // instead of a tab. Returning true marks the item selected.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_vpn -> { switchFragment("vpn") { VpnFragment() }; true }
                R.id.nav_protection -> { switchFragment("protection") { ProtectionFragment() }; true }
                R.id.nav_configs -> { switchFragment("configs") { HomeFragment() }; true }
                R.id.nav_speed_test -> { switchFragment("speed_test") { SpeedTestFragment() }; true }
                R.id.nav_paywall -> { showPaywallSheet(); true }
                R.id.nav_more -> { switchFragment("more") { MoreFragment() }; true }
                else -> false
            }
        }
        // Reselecting a regular tab does nothing; reselecting the paywall item opens the sheet
        // again.
        binding.bottomNav.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.nav_paywall) {
                showPaywallSheet()
            }
        }

        // Bound to this Activity's lifecycle, so the callback is removed on destroy.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        updatePaywallMenuItem()

        binding.toolbarAvatar.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }

        binding.speedTestButton.setOnClickListener {
            startActivity(Intent(this, SpeedTestHistoryActivity::class.java))
        }

        // Repeated taps on the brand icon within a short window.
        var shakeTapCount = 0
        var lastShakeTapMs = 0L
        binding.brandIcon.setOnClickListener {
            val now = System.currentTimeMillis()
            // A gap over 3 seconds restarts the count; five taps with gaps of at most 3 seconds
            // open CheckUpdateActivity and reset the count. Example: taps at 0, 1, 2, 3 and 4
            // seconds open it on the fifth, while a 4-second pause before the fifth starts over at
            // 1.
            if (now - lastShakeTapMs > 3_000L) shakeTapCount = 0
            lastShakeTapMs = now
            shakeTapCount++
            if (shakeTapCount >= 5) {
                shakeTapCount = 0
                startActivity(Intent(this, CheckUpdateActivity::class.java))
            }
        }

        // One-time paywall after registration, decided from the cached status or a fresh fetch.
        val paywallPending = if (!MmkvManager.decodeSettingsBool("post_registration_paywall_shown")) {
            // A failed read counts as no cached status. paywallPending ends up true when the sheet
            // is shown, a fetch is in flight, or another fetch already holds the guard; when true,
            // PushReminderHost.attach is skipped below.
            val cached = try {
                MmkvManager.decodeSubscriptionStatus()
            } catch (_: Exception) {
                null
            }
            if (cached != null) {
                // Persist the flag before showing so a recreate doesn't show it again.
                MmkvManager.encodeSettings("post_registration_paywall_shown", true)
                // Limited plans and type "none" get the sheet; any other cached status sets the
                // flag without showing it. The show is posted to the view's queue, so it runs
                // after this onCreate pass.
                if (cached.hasLimits || cached.type == "none") {
                    binding.root.post { showPaywallSheet() }
                    true
                } else {
                    false
                }
            } else if (postRegistrationGuard.compareAndSet(false, true)) {
                // postRegistrationGuard is process-wide: only one fetch runs at a time, and an
                // instance that loses the compareAndSet reports the paywall as pending without
                // fetching.
                val token = SecureAuthStore.getToken()
                if (token == null) {
                    // Without a token there is nothing to fetch, so the guard is released for a
                    // later attempt.
                    postRegistrationGuard.set(false)
                    false
                } else {
                    lifecycleScope.launch {
                        val status = try {
                            com.dalrinia.vpn.subscription.fetchDetailedStatus(token)
                        } catch (_: Exception) {
                            null
                        }
                        // A failed fetch releases the guard and leaves the flag unset, so the next
                        // onCreate tries again; on success the guard stays taken and the persisted
                        // flag stops later checks.
                        if (status == null) {
                            postRegistrationGuard.set(false)
                            return@launch
                        }
                        MmkvManager.encodeSettings("post_registration_paywall_shown", true)
                        MmkvManager.encodeSubscriptionStatus(status)
                        if (status.hasLimits || status.type == "none") {
                            // showPaywallSheet rechecks finishing, destroyed and saved state, so a
                            // late result doesn't show a sheet on a dead screen.
                            showPaywallSheet()
                        }
                    }
                    true
                }
            } else {
                // Another fetch already holds the guard; the paywall is treated as pending.
                true
            }
        } else {
            false
        }
        PushReminderHost.markPromptOfferedIfConsented(this)
        if (!paywallPending) {
            PushReminderHost.attach(this)
        }

        viewModel.reloadServerList()
        val assets = assets
        // Launched on viewModelScope, so the copy continues across Activity recreation instead of
        // being cancelled with lifecycleScope.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            viewModel.copyAssets(assets)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            PushNotificationManager.initialize(this@SimpleConnectActivity)
        }

        // Guest sign-in is skipped while a reconnect is pending; onResume still runs it whenever
        // no token is stored.
        if (!viewModel.reconnectPending) {
            viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.autoSignInGuest() }
        }

        // The view may be absent from this layout; the nullable lookup then skips the reset.
        findViewById<VpnStatusBarView?>(R.id.vpnStatusBarInner)?.let { statusView ->
            val statusText = getString(R.string.status_disconnected)
            lifecycleScope.launch {
                statusView.status = ConnectionState.DISCONNECTED
                statusView.statusText = statusText
                statusView.updateColors()
                statusView.invalidate()
            }
        }
        // Starts from disconnected; the connectionState observer below replaces it once the
        // LiveData delivers a value.
        ConnectionStatusStore.setStatus(ConnectionState.DISCONNECTED, getString(R.string.status_disconnected))

        viewModel.connectionState.observe(this) { status ->
            updateConnectionStatus(status)
        }
        // A limit reset refreshes state and recomputes the status text, so the limit copy clears
        // without waiting for a connection change.
        lifecycleScope.launch {
            SubscriptionManager.getInstance(applicationContext).limitResetPulse.collect {
                viewModel.refreshState()
                updateConnectionStatus(viewModel.connectionState.value)
            }
        }
        viewModel.serverRemarksLive.observe(this) { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        // A fresh launch picks the first tab by whether maps are enabled. Setting selectedItemId
        // after switchFragment fires the listener, which returns at once because the tag already
        // matches.
        if (bundle == null) {
            if (DistributionConfig.hasMaps) {
                switchFragment("vpn") { VpnFragment() }
                binding.bottomNav.selectedItemId = R.id.nav_vpn
            } else {
                switchFragment("configs") { HomeFragment() }
                binding.bottomNav.selectedItemId = R.id.nav_configs
            }
        } else {
            // The fragment manager has already restored the tab fragments; only their visibility
            // is reapplied. A missing saved tag falls back to "vpn".
            currentFragmentTag = bundle.getString(STATE_CURRENT_FRAGMENT, "vpn")
            restoreFragment()
        }

        // An explicit tab id from the launch intent overrides the restored or default tab; -1
        // means none was sent.
        val selectedTabId = intent?.getIntExtra("selected_tab_id", -1) ?: -1
        if (selectedTabId != -1) {
            binding.bottomNav.selectedItemId = selectedTabId
        }
        handleDeepLinkIntent(intent)

        val subscriptionManager = SubscriptionManager.getInstance(applicationContext)
        lifecycleScope.launch {
            // Subscription changes alter the limit checks in updateConnectionStatus, so each new
            // state recomputes the status text.
            subscriptionManager.subscriptionState.collectLatest {
                updateConnectionStatus(viewModel.connectionState.value)
            }
        }
        // Both watches share one watcher and run as long as lifecycleScope, that is, until the
        // Activity is destroyed.
        val watcher = SubscriptionWatcher(subscriptionManager, this@SimpleConnectActivity)
        lifecycleScope.launch { watcher.runReauthWatch() }
        lifecycleScope.launch { watcher.runContactSupportWatch() }
        // Gift notices: fetched while started, shown while resumed; the notification permission is reported once.
        listOf(0, 2, 3).forEach { kind -> lifecycleScope.launch { SimpleConnectLifecycleTask(this@SimpleConnectActivity, kind).run() } }
        // A changed region (VpnNetLists) shows the region overlay; a newer one replaces it.
        lifecycleScope.launch {
            com.dalrinia.vpn.handler.VpnNetLists.regionChanged.collect(
                app.core.RegionChangedOverlay(kotlin.jvm.internal.Ref.ObjectRef<kotlinx.coroutines.Job?>(), this@SimpleConnectActivity, lifecycleScope, 1)
            )
        }
        lifecycleScope.launch {
            PushReminderHost.startRefreshRegister(this@SimpleConnectActivity)
        }

        // Avatar only; the server sync follows in onResume through refreshProfile(true).
        refreshProfile(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the tracked dialog keeps its window from outliving the Activity.
        noticeDialog?.dismiss()
        noticeDialog = null
        secondaryDialog?.dismiss()
        secondaryDialog = null
    }

    /**
     * Handles a launch delivered to the running Activity like onCreate does: tab id, deep link,
     * then a gift code from the data URI, which the following onResume shows through
     * showGiftRedeemSheet.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val selectedTabId = intent.getIntExtra("selected_tab_id", -1)
        if (selectedTabId != -1) {
            binding.bottomNav.selectedItemId = selectedTabId
        }
        handleDeepLinkIntent(intent)
        // Stage a gift link delivered to the running Activity.
        PendingGiftCode.INSTANCE.fromUri(intent.data)?.let { PendingGiftCode.INSTANCE.set(it) }
    }

    override fun onPause() {
        super.onPause()
        // Stopped on every pause and restarted in onResume, so polling runs only while the screen
        // is in front.
        LimitPoller.stop()
    }

    /**
     * Stash the currently-visible fragment tag so onCreate(bundle) can
     * restore it after a saved-instance recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CURRENT_FRAGMENT, currentFragmentTag)
    }

    override fun onStart() {
        super.onStart()
        val profileIntent = IntentFilter(
            "com.dalrinia.vpn.action.USER_PROFILE_UPDATED"
        )
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app itself.
        ContextCompat.registerReceiver(
            this,
            profileUpdatedReceiver,
            profileIntent,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart; the catch covers a receiver that is not currently registered.
        try { unregisterReceiver(profileUpdatedReceiver) }
        catch (_: IllegalArgumentException) {}
    }

    override fun onResume() {
        super.onResume()
        PersonalSubscriptionCleanup.prune()
        viewModel.refreshState()
        // Called on every resume, so a gift staged by onNewIntent or the clipboard check appears
        // as soon as fragment state allows.
        showGiftRedeemSheet()

        lifecycleScope.launch {
            // The assignment answer carries the client policy (ClientPolicy.apply).
            com.dalrinia.vpn.handler.AssignmentRefresher.refresh(this@SimpleConnectActivity, com.dalrinia.vpn.handler.AssignmentRefresher.Trigger.FOREGROUND)
        }
        lifecycleScope.launch {
            try {
                ProtectionSync.onAppOpen(this@SimpleConnectActivity)
            } catch (_: Exception) {}
        }
        VpnLocationStore.consumeLocationChangedNotice()

        // A background reconnect gave up within the last day: show troubleshooting tips.
        val policy = ClientPolicy.INSTANCE
        val gaveUpAt = DeadLocationPrefs.INSTANCE.consumeGaveUpAt()
        if (policy.showVpnNotices) {
            val elapsed = System.currentTimeMillis() - gaveUpAt
            // 0 means no recorded give-up. The window is one day: a give-up one hour ago gives
            // elapsed 3,600,000, inside 0..86,400,000, while a timestamp in the future gives a
            // negative elapsed and is ignored. The notice is also skipped while the persistent
            // V2Ray service runs.
            if (gaveUpAt > 0L && elapsed in 0L..86_400_000L && policy.showBackgroundReconnectFailed
                && !V2RayServiceManager.isRunningPersistent()
            ) {
                val tips = listOf(
                    R.string.problem_connection_tip1,
                    R.string.problem_connection_tip2,
                    R.string.problem_connection_tip3
                ).joinToString("\n") { getString(it) }
                // The previous notice is dismissed first, so repeated resumes never stack two
                // dialogs.
                noticeDialog?.dismiss()
                noticeDialog = AlertDialog.Builder(this)
                    .setTitle(R.string.problem_connection_title)
                    .setMessage(getString(R.string.problem_connection_body) + "\n\n" + tips)
                    .setPositiveButton(R.string.problem_got_it, null)
                    .show()
            }
        }

        updatePaywallMenuItem()
        if (SecureAuthStore.getToken().isNullOrEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.autoSignInGuest()
            }
        }
        // Each resume re-syncs the profile with the server when a token exists.
        refreshProfile(true)

        LimitPoller.start(this)

        val sessionStart = viewModel.sessionStartMillis
        ForegroundServiceHelper.sendToService(1, this, "")
        // Any earlier tracking job is cancelled whatever the state; a new one starts only when
        // connected, using the session start read above.
        reconnectJob?.cancel()
        if (viewModel.connectionState.value == "connected") {
            reconnectJob = lifecycleScope.launch {
                LimitPoller.trackSession(this@SimpleConnectActivity, sessionStart)
            }
        }

        // The first server whose subscription remarks don't start with "ASMO-TrustTunnel-" is the
        // personal config. Servers with no subscription qualify, and servers whose config can't be
        // decoded are skipped.
        val replacement = MmkvManager.decodeServerList().firstOrNull { guid ->
            val profile = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
            val subscription = profile.subscriptionId?.let { MmkvManager.decodeSubscription(it) }
            // Null remarks also compare unequal to true, so such a server qualifies like one with
            // no subscription.
            subscription?.remarks?.startsWith("ASMO-TrustTunnel-") != true
        }
        // A personal config is present: stop the service-account tunnels and
        // move the selection off the service account.
        if (replacement != null && (SilentTunnelManager.isActive() || MmkvManager.isSelectedConfigServiceAccount())) {
            // Each stop sits in its own try so a failure in one still lets the other and the
            // selection change run.
            try {
                lifecycleScope.launch { SilentTunnelManager.stop(this@SimpleConnectActivity) }
            } catch (_: Exception) {}
            try {
                if (TrustTunnelServiceManager.isRunning()) {
                    TrustTunnelServiceManager.stopService(this, "personal_config_already_present")
                }
            } catch (_: Exception) {}
            // Rechecked because the condition above also admits an active silent tunnel with a
            // selection that is already personal; only a service-account selection is moved.
            if (MmkvManager.isSelectedConfigServiceAccount()) {
                // The personal config found above is picked.
                MmkvManager.setSelectServer(replacement)
            }
        }
        // Runs on every resume, whether or not a personal config was found; exceptions are dropped
        // so resume completes.
        try {
            AutoFailoverManager.checkAndRepairNow(this)
        } catch (_: Exception) {}
    }

    override fun onWindowFocusChanged(z: Boolean) {
        super.onWindowFocusChanged(z)
        // Apps only get clipboard data while their window has focus on recent Android versions, so
        // the check waits for the first focus gain.
        if (!z) return
        val clipboard = PendingGiftCode.INSTANCE
        // Check the clipboard for a gift code at most once per process.
        if (clipboard.clipboardChecked()) return
        // Marked before reading, so an empty clipboard or a failed read still uses up the one
        // check.
        clipboard.markClipboardChecked()
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            val clip = cm.primaryClip ?: return
            // Text from every clip item is joined with spaces, and fromText returns a code only if
            // it finds one.
            val text = (0 until clip.itemCount)
                .joinToString(" ") { clip.getItemAt(it).text?.toString().orEmpty() }
            val code = clipboard.fromText(text) ?: return
            // A code already staged, such as one from a deep link, takes precedence over the
            // clipboard's.
            if (clipboard.peek() == null) clipboard.set(code)
            showGiftRedeemSheet()
        } catch (e: Exception) {
            Log.w("SimpleConnect", "gift clipboard check failed: " + e.message)
        }
    }

    /**
     * Tabs are kept alive: the current tab is hidden and the target shown, or built by factory and
     * added on first use, so each tab keeps its state between switches. commit is asynchronous,
     * which is why pending transactions are flushed before the lookups.
     */
    fun switchFragment(tag: String, factory: () -> Fragment) {
        if (currentFragmentTag == tag) return
        val fm = supportFragmentManager
        // The previous tab's add may still be pending; it runs first so the tab is found and hidden.
        fm.executePendingTransactions()
        val transaction = fm.beginTransaction()
        currentFragmentTag?.let { prev ->
            fm.findFragmentByTag(prev)?.let { transaction.hide(it) }
        }
        val existing = fm.findFragmentByTag(tag)
        if (existing != null) {
            transaction.show(existing)
        } else {
            transaction.add(R.id.container, factory(), tag)
        }
        // Set before commit runs, so a second call in the same frame sees the new tag and returns
        // early.
        currentFragmentTag = tag
        transaction.commit()
        updateBackCallbackState()
    }

    /** Restore a fragment matching [currentFragmentTag] after a saved-instance
     *  recreation. Mirrors [switchFragment] but doesn't fire on first launch. */
    private fun restoreFragment() {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // Tags with no restored fragment are skipped; if no fragment carries the saved tag, every
        // found tab ends up hidden.
        for (tag in tabTags) {
            val f = fm.findFragmentByTag(tag) ?: continue
            if (tag == currentFragmentTag) transaction.show(f) else transaction.hide(f)
        }
        transaction.commit()
        updateBackCallbackState()
    }

    fun updatePaywallMenuItem() {
        binding.bottomNav.menu.findItem(R.id.nav_paywall)?.isVisible = true
    }

    private fun updateBackCallbackState() {
        // Back is intercepted only on the speed test tab and only when the build has both
        // protection and speed test; otherwise the default back handling runs.
        backPressedCallback.isEnabled =
            currentFragmentTag == "speed_test" &&
            ProtectionSync.enabledInBuild &&
            DistributionConfig.hasSpeedTest
    }

    companion object {
        /**
         * Process-wide and shared by every instance, so a recreated Activity still skips send ids
         * already reported.
         */
        private val promoSendIds = LinkedHashSet<String>()
        private const val STATE_CURRENT_FRAGMENT = "currentFragmentTag"
        /**
         * Process-wide, so a recreated Activity can't start a second post-registration status
         * fetch while one is in flight.
         */
        private val postRegistrationGuard = AtomicBoolean(false)

        /** Applies [action] to every TextView in the hierarchy under [view]. */
        fun forEachTextView(view: View, action: (TextView) -> Unit) {
            // A TextView is handled and not descended into; groups are walked depth first in child
            // order, and views that are neither are ignored.
            if (view is TextView) {
                action(view)
                return
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    forEachTextView(view.getChildAt(i), action)
                }
            }
        }
    }
}
