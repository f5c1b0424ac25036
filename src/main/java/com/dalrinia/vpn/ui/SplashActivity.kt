package com.dalrinia.vpn.ui

import app.core.AppUtils
import app.core.SplashAuthRecovery
import app.core.SplashBinding
import app.core.SplashStartupCoroutine

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.animation.OvershootInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope

import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.handler.Asmo360ApiManager
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.PendingGiftCode
import com.dalrinia.vpn.handler.SubscriptionUpdater
import com.dalrinia.vpn.site.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Branded splash/bootstrap activity.
 * Plays the intro animation, wipes stale data after old-version upgrades and routes to
 * onboarding, init setup, login or the connect flow.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
    private val binding: SplashBinding by lazy { SplashBinding.inflate(layoutInflater) }
    @JvmField internal var navigationStarted = false
    @JvmField internal var logoAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen BEFORE call super.onCreate()
        val splashScreen = installSplashScreen()
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            // Drop the system splash view
            splashScreenView.remove()
        }

        super.onCreate(savedInstanceState)


        // Capture deep link for gift code (MUST be before any other navigation)
        val inviteCode = PendingGiftCode.INSTANCE.fromUri(intent?.data)
        // Every route below finishes this activity, so the gift code is stored before any of them.
        if (inviteCode != null) {
            PendingGiftCode.INSTANCE.set(inviteCode)
        }

        AppUtils.prepareActivity(this)

        setContentView(binding.root)

        navigationStarted = true
        // Warm up server storage off the main thread
        lifecycleScope.launch(Dispatchers.IO) {
            MmkvManager.decodeServerList()
        }

        // Splash animation — scale in the logo, fade in the overlay and the text elements
        val logo = binding.logo
        val overlay = binding.overlay
        val title = binding.title
        val subtitle = binding.subtitle
        val progress = binding.progress
        val status = binding.status

        // Scale up logo
        val scaleXAnim = ObjectAnimator.ofFloat(logo, "scaleX", 0.5f, 1.0f)
        scaleXAnim.duration = 800
        // With tension 1.5 the logo scales slightly past 1.0 before settling.
        scaleXAnim.interpolator = OvershootInterpolator(1.5f)
        val scaleYAnim = ObjectAnimator.ofFloat(logo, "scaleY", 0.5f, 1.0f)
        scaleYAnim.duration = 800
        scaleYAnim.interpolator = OvershootInterpolator(1.5f)
        val logoFadeAnim = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f)
        logoFadeAnim.duration = 400

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnim, scaleYAnim, logoFadeAnim)
        animatorSet.start()

        // Fade branded overlay in to 70%
        val overlayFade = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 0.7f)
        overlayFade.duration = 600
        overlayFade.start()

        // After 600ms, hide overlay
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // The delay matches the 600 ms overlay fade, so the overlay is removed just as it
            // reaches 70% alpha.
            overlay.visibility = android.view.View.GONE
        }, 600)

        // Fade in text elements
        listOf(title, subtitle, progress, status).forEach { view ->
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
                duration = 600
                // With the 300 ms start delay, the text finishes fading in at 900 ms, after the
                // 800 ms logo scale.
                startDelay = 300
                start()
            }
        }

        // Wipe stale state BEFORE init checks
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val lastVersionCode = prefs.getInt("last_version_code", 0)

        val currentVersionCode = packageManager.getPackageInfo(packageName, 0).let { info ->
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }).toInt()
        }

        // Wipe only when servers are cached and the stored version code is
        // 0 (not recorded yet) or 1-44 (upgrade from an old version)
        val shouldWipe =
            (lastVersionCode == 0 && MmkvManager.decodeServerList().isNotEmpty()) ||
            (lastVersionCode in 1..44 && MmkvManager.decodeServerList().isNotEmpty())

        if (shouldWipe) {
            // AUTH + TRIAL + SERVERS + SUNCONFIGS
            Asmo360ApiManager.clearAuth()
            com.dalrinia.vpn.subscription.SecureAuthStore.clear()
            MmkvManager.clearTrialInfo()
            MmkvManager.removeAllServer()
            com.dalrinia.vpn.handler.VpnEntriesStore.INSTANCE.clear()
            com.dalrinia.vpn.handler.DirectFailed.INSTANCE.reset()
            com.dalrinia.vpn.handler.NetChangeRoute.reset()
            // Wipe stale auth baseline
            MmkvManager.encodeSettings("cache_subscription_id", "")
            // Wipe subscription prefs
            getSharedPreferences("subscription_prefs", MODE_PRIVATE).edit().clear().apply()
        }

        // Update stored version code
        if (lastVersionCode != currentVersionCode) {
            prefs.edit().putInt("last_version_code", currentVersionCode).apply()
        }

        // Initialize SecureAuthStore AFTER wipe — ensures token is from current session
        com.dalrinia.vpn.subscription.SecureAuthStore.ensureInitialized(applicationContext)

        // Check if user is logged in by checking auth token
        val hasToken = com.dalrinia.vpn.subscription.SecureAuthStore.getToken() != null

        // AUTO-MARK: If has token, auto-mark onboarding + init-setup as done
        if (hasToken) {
            // Init setup is auto-marked only when onboarding was unseen. A token holder who saw
            // onboarding but never finished init setup still goes to InitSetupActivity.
            if (!MmkvManager.hasSeenOnboarding()) {
                MmkvManager.setHasSeenOnboarding(true)
                MmkvManager.setHasCompletedInitSetup(true)
            }
        }

        // Check onboarding first (after wipe for fresh installs)
        if (!MmkvManager.hasSeenOnboarding()) {
            startActivity(android.content.Intent(this, OnboardingActivity::class.java).apply {
                // Onboarding is opened for device-based auth.
                putExtra("auth_method", "device")
            })
            finish()
            return
        }

        // Check init setup after onboarding
        if (!MmkvManager.hasCompletedInitSetup()) {
            startActivity(android.content.Intent(this, InitSetupActivity::class.java))
            finish()
            return
        }

        // Explicit logout flag: forces login regardless of server list cache
        if (com.dalrinia.vpn.subscription.SecureAuthStore.isLoggedOut()) {
            startActivity(android.content.Intent(this, AsmoAuthActivity::class.java))
            finish()
            return
        }

        // The server list was already decoded off the main thread at startup and during the wipe
        // check. This reads it again here on the main thread.
        val hasServers = MmkvManager.decodeServerList().isNotEmpty()

        if (hasServers) {
            if (hasToken) {
                // Already authed; no need to re-authenticate
                proceedAfterInit()
                return
            }

            if (DistributionConfig.autoAuthOnStartup) {
                // Check for stored auth token first (user has logged in before)
                setStatusText(R.string.splash_status_checking)
                // Reached only when the earlier token lookup found nothing, because hasToken
                // returns above.
                val token = com.dalrinia.vpn.subscription.SecureAuthStore.getToken()
                if (token != null) {
                    // Silent re-auth with existing token
                    Asmo360ApiManager.setAuthToken(token)

                    // Skip re-auth if no internet — user can still use cached servers
                    val cm = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                    // Both INTERNET and VALIDATED are required, so a network that is not
                    // validated, such as one behind a captive portal, counts as offline.
                    val hasNet = cm.activeNetwork?.let { net ->
                        cm.getNetworkCapabilities(net)?.let { caps ->
                            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        }
                    } ?: false

                    if (hasNet) {
                        setStatusText(R.string.splash_status_authenticating)
                        lifecycleScope.launch { SplashAuthRecovery.launchAuthCheck(token, this@SplashActivity) }
                    } else {
                        // Offline — skip re-auth, proceed with cached data
                        Log.w("SplashActivity", "No internet, skipping token verification")
                        lifecycleScope.launch { SplashStartupCoroutine.verifySystemIntegrity(this@SplashActivity) }
                        // onReady launches verifySystemIntegrity again with forceRefresh = true,
                        // so on this path it runs twice.
                        proceedAfterInit()
                    }
                } else {
                    // No stored token — check internet first, then proceed
                    checkInternetThenAuth()
                }
            } else {
                // User already has servers, skip auth entirely
                proceedAfterInit()
            }
        } else {
            // No servers — check if we need to auth or just proceed
            if (DistributionConfig.autoAuthOnStartup) {
                // Check internet first before attempting auth
                checkInternetThenAuth()
            } else {
                // Auth not enabled
                proceedAfterInit()
            }
        }
        

    }

    private fun proceedAfterInit() {
        lifecycleScope.launch { onReady() }
    }

    override fun onDestroy() {
        logoAnimator?.cancel()
        logoAnimator = null
        super.onDestroy()
    }

    /** Check internet connectivity before attempting auth. */
    internal fun checkInternetThenAuth() {
        setStatusText(R.string.splash_status_checking)
        val cm = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = network?.let { cm.getNetworkCapabilities(it) }
        val hasInternet = capabilities?.let {
            it.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            it.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false

        // When offline, auth is skipped entirely and the connect screen opens directly.
        if (hasInternet) {
            lifecycleScope.launch { SplashAuthRecovery.launchFreshAuth(this@SplashActivity) }
        } else {
            Log.w("SplashActivity", "No internet connection detected")
            runOnUiThread { launchConnectScreen() }
        }
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can update the status view.
     */
    private fun setStatusText(resId: Int) { runOnUiThread { binding.status.setText(resId) } }
    internal fun showStatus(resId: Int) = setStatusText(resId)

    private fun enterRecoveryMode() {
        android.util.Log.w("SplashActivity", "RECOVERY MODE: API unreachable, no token — resetting init and launching restricted area flow")

        runOnUiThread {
            // Reset init and open the restricted area
            MmkvManager.setHasCompletedInitSetup(false)
            startActivity(android.content.Intent(this, RestrictedAreaActivity::class.java))
            finish()
        }
    }

    /** Device auth with up to 3 attempts, pausing 100 ms and 300 ms between them.
     *  Device-limit and partner refusals propagate at once, as does HTTP 503. */
    private suspend fun authDeviceWithRetry(
        deviceId: String,
    ): com.dalrinia.transport.dto.ApiResponse<com.dalrinia.vpn.subscription.UserLoginResponse.UserData> {
        val backoff = longArrayOf(100, 300)
        var lastException: Exception? = null
        for (i in 0 until 3) {
            try {
                return com.dalrinia.vpn.subscription.ApiService.authDevice(deviceId)
            } catch (e: com.dalrinia.vpn.subscription.DeviceLimitException) {
                // Hard fail — no retry
                throw e
            } catch (e: com.dalrinia.vpn.subscription.PartnerDeviceAuthRefusedException) {
                // Hard fail — partner refused auth
                throw e
            } catch (e: com.dalrinia.vpn.subscription.HttpException) {
                lastException = e
                // A 503 is rethrown at once and is never retried, although lastException is set
                // first.
                if (e.code == 503) throw e // no retry
                android.util.Log.w("SplashActivity", "authDevice attempt ${i + 1}/3 HTTP ${e.code} code=${e.errorCode}")
            } catch (e: Exception) {
                lastException = e
                android.util.Log.w("SplashActivity", "authDevice attempt ${i + 1}/3 failed: ${e.message}")
            }
            // Pauses only between attempts: 100 ms after the first, 300 ms after the second, none
            // after the third (i = 2 is not below backoff.size), so at most 400 ms is spent
            // waiting.
            if (i < backoff.size) delay(backoff[i])
        }
        // Reached only after three retried failures; the fallback message covers the case where no
        // exception was recorded.
        throw lastException ?: Exception("authDevice failed after 3 attempts")
    }

    /** Import subscription and return the number of imported servers. */
    private suspend fun importSubscription(url: String): Int {
        // Check if already subscribed (compare strings — URL may have fragment)
        val subs = MmkvManager.decodeSubscriptions()
        // Matches ignore the fragment. For example, "…/sub#Home" and "…/sub#Work" count as the
        // same subscription.
        val existing = subs.find { it.second.url.substringBefore('#') == url.substringBefore('#') }

        if (existing != null) {
            // Url changed — update in place
            if (existing.second.url != url) {
                existing.second.url = url
                val fragment = try {
                    java.net.URI(url).fragment?.takeIf { f -> f.isNotBlank() }
                } catch (_: Exception) { null }
                // A blank or unparsable fragment keeps the existing remarks instead of clearing
                // them.
                if (fragment != null) {
                    existing.second.remarks = fragment
                }
                MmkvManager.encodeSubscription(existing.first, existing.second)
            }
            // Existing sub — just refresh, don't create duplicate
            return withContext(Dispatchers.IO) {
                SubscriptionUpdater.updateSingleProfile()
            }
        }

        // Extract remark from URL fragment (user-provided) or fall back to config default.
        val remark = try {
            java.net.URI(url).fragment?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null } ?: com.dalrinia.vpn.config.DistributionConfig.subscriptionDisplayName
        val newSub = com.dalrinia.transport.dto.SubscriptionItem(
            remarks = remark,
            url = url,
            enabled = true,
            autoUpdate = true,
        )
        val subId = AppUtils.generateId()
        MmkvManager.encodeSubscription(subId, newSub)
        val count = withContext(Dispatchers.IO) {
            SubscriptionUpdater.updateSingleProfile()
        }

        // Auto-select first non-fast server — fast protocols excluded from auto-select.
        // If none exists, auto-select the first server.
        if (count > 0) {
            val selectedServer = MmkvManager.getSelectServer()
            // An existing selection is never overridden. Auto-select happens only when nothing is
            // selected.
            if (selectedServer.isNullOrEmpty()) {
                val serverList = MmkvManager.decodeServerList()
                val preferredGuid = serverList.firstOrNull { guid ->
                    val profile = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull true
                    val name = profile.remarks ?: return@firstOrNull true
                    !name.contains("fast", ignoreCase = true)
                }
                if (preferredGuid != null) {
                    MmkvManager.setSelectServer(preferredGuid)
                    android.util.Log.d("SplashActivity", "Auto-selected server: $preferredGuid (skipped fast protocols)")
                } else {
                    // No non-fast available — fall back to any server
                    val fallbackGuid = serverList.firstOrNull()
                    if (fallbackGuid != null) {
                        MmkvManager.setSelectServer(fallbackGuid)
                        android.util.Log.d("SplashActivity", "Auto-selected fallback server: $fallbackGuid (no non-fast available)")
                    }
                }
            }
        }

        return count
    }

    /** Open SimpleConnectActivity, passing the deep link and campaign extras of the original Intent. */
    private fun launchConnectScreen() {
        navigationStarted = true
        val connectIntent = android.content.Intent(this, SimpleConnectActivity::class.java)
        intent?.extras?.let { extras ->
            (extras.getString("deep_link") ?: extras.getString("deepLink"))
                ?.let { connectIntent.putExtra("deep_link", it) }
            (extras.getString("campaign_id") ?: extras.getString("campaignId"))
                ?.let { connectIntent.putExtra("campaign_id", it) }
            (extras.getString("promo_id") ?: extras.getString("promoId"))
                ?.let { connectIntent.putExtra("promo_id", it) }
            (extras.getString("send_id") ?: extras.getString("sendId"))
                ?.let { connectIntent.putExtra("send_id", it) }
        }
        startActivity(connectIntent)
        finish()
    }

    /** Shows the ready status and continues startup. */
    fun onReady() {
        setStatusText(R.string.splash_status_ready)
        lifecycleScope.launch { SplashStartupCoroutine.verifySystemIntegrity(this@SplashActivity, forceRefresh = true) }
    }

    /** The calls the start-up helpers (app.core) make on a splash screen. */
    companion object {
        const val IDLE_STATE = 0
        fun launchConnectScreen(a: SplashActivity) = a.launchConnectScreen()
        fun enterRecoveryMode(a: SplashActivity) = a.enterRecoveryMode()
        fun onReady(a: SplashActivity) = a.onReady()
        fun openMain(a: SplashActivity) = a.onReady()
        suspend fun authenticate(a: SplashActivity, deviceId: String) = a.authDeviceWithRetry(deviceId)
        suspend fun importSubscription(a: SplashActivity, url: String) = a.importSubscription(url)

        /** The account has no free device slot: offer sign-in to another account, or leave. */
        fun showDeviceLimitDialog(a: SplashActivity, limit: Int, current: Int) {
            if (a.isFinishing || a.isDestroyed) return
            androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle(R.string.splash_device_limit_title)
                .setMessage(a.getString(R.string.splash_device_limit_message, current, limit))
                .setCancelable(false)
                .setPositiveButton(R.string.splash_device_limit_sign_in) { _, _ ->
                    a.startActivity(android.content.Intent(a, AsmoAuthActivity::class.java)); a.finish()
                }
                .setNegativeButton(R.string.splash_device_limit_close) { _, _ -> a.finish() }
                .show()
        }
    }
}
