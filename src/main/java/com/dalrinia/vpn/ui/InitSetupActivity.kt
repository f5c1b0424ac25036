/*
 * Runs a first-launch setup screen that first checks the device-id preflight and loops on VPN
 * consent, then probes direct reachability. It either authenticates directly against the API or
 * falls back to a restricted-area flow: that flow raises a bundled TrustTunnel, authenticates
 * through it, and hands off to the V2Ray service on the user's own server. Both paths end in
 * finishSetup, which persists completion in MMKV and opens SimpleConnectActivity. A
 * restricted-flow failure goes through handleRestrictedFailure, which re-enters the flow up to
 * MAX_RESTRICTED_RETRIES times before showing the error panel. State carried between steps lives
 * in setupCompleted, restrictedRetryCount, trustTunnelUri and consentJob, while bar progress also
 * arrives from the shared RestrictedAreaInit.progress flow.
 */
package com.dalrinia.vpn.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.AnalyticsLogger
import app.core.BrowserLauncher
import app.core.DeviceIds
import app.core.InitSetupBinding
import app.core.DirectProbeResult
import app.core.RecoveryPhase
import app.core.RestrictedAreaProbe
import app.core.SetupState
import app.core.RestrictedAreaInit
import app.core.RestrictedAreaResolver
import app.core.VpnTunnelHelper
import app.core.countSubscriptionServers
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.fmt.TrustTunnelFmt
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.EntryRace
import com.dalrinia.vpn.handler.ForeignVpn
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.ServiceChannelGate
import com.dalrinia.vpn.handler.SilentTunnelManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.getVpnConfig
import com.google.firebase.analytics.ktx.logEvent
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * First-launch TrustTunnel setup screen.
 *
 * 1. Checks API connectivity
 * 2. Authenticates device
 * 3. Fetches VPN config with TrustTunnel URI
 * 4. Imports config via standard subscription import
 * 5. Selects imported profile and starts VPN
 * 6. Redirects to main screen
 *
 * Completion is persisted in MMKV.
 */
class InitSetupActivity : AppCompatActivity() {

    /**
     * Inflated on first access, which happens in onCreate through setContentView; every later UI
     * call reads this same instance.
     */
    val binding by lazy { InitSetupBinding.inflate(layoutInflater) }

    /**
     * Read once from the launching intent; a missing extra falls back to "device", which turns on
     * the preflight in runInitSetup and the device branch in authenticate.
     */
    private val authMethodExtra: String by lazy { intent.getStringExtra("auth_method") ?: "device" }

    /**
     * Read only for the "google" method; authenticate throws IllegalStateException when it is
     * null.
     */
    private val googleIdToken: String? by lazy { intent.getStringExtra("id_token") }

    /**
     * The email and password are passed to the login requests with null replaced by an empty
     * string.
     */
    private val email: String? by lazy { intent.getStringExtra("email") }

    private val password: String? by lazy { intent.getStringExtra("password") }

    @Volatile
    private var setupCompleted = false

    /** Active bundled-config / restricted-area flow */
    @Volatile
    private var restrictedFlowActive = false
    /**
     * Never reset in this class, so the retry cap covers the whole activity lifetime: with a cap
     * of 2, failures one and two each trigger a retry and the third shows the error panel.
     */
    var restrictedRetryCount = 0

    /** Personal TrustTunnel URI from the last auth response. */
    private var trustTunnelUri: String? = null

    /** Keeps the UI at a 1.0 font scale regardless of the system setting. */
    override fun attachBaseContext(newBase: Context) {
        // Reads the configuration of the incoming context, before any override applies.
        val configuration = newBase.resources.configuration
        var context = newBase
        if (configuration.fontScale != 1f) {
            // A copy is changed so the incoming context's configuration stays untouched;
            // createConfigurationContext returns a new context with fontScale 1.
            val scaledConfiguration = Configuration(configuration)
            scaledConfiguration.fontScale = 1f
            context = newBase.createConfigurationContext(scaledConfiguration)
        }
        // When the scale is already 1 the original context is passed through unchanged.
        super.attachBaseContext(context)
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; the callback completes whatever awaiter requestVpnConsent left
     * in consentJob, with true only for RESULT_OK.
     */
    private val vpnConsentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            consentJob?.complete(result.resultCode == RESULT_OK)
        }

    /** Awaiter for the VPN-consent launcher. Only ever touched from the main thread. */
    private var consentJob: CompletableDeferred<Boolean>? = null

    init {
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    }

    /**
     * setup runs in lifecycleScope, so it is cancelled when the activity is destroyed, including a
     * wait for consent or for the tunnel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.core.AppUtils.prepareActivity(this)
        setContentView(binding.root)
        // Turns the logo about its own centre (pivot 0.5, 0.5 relative to itself), one full turn
        // every 6000 ms, looping forever at constant speed.
        val rotateAnimation = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
        ).apply {
            duration = 6000L
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
        binding.ivLogoWave.startAnimation(rotateAnimation)
        lifecycleScope.launch {
            runInitSetup()
        }
        // A second coroutine maps the shared progress, a fraction in 0..1, onto the bar's 0..100
        // scale, for example 0.45 becomes 45; it runs alongside setProgress, so whichever writes
        // last wins.
        lifecycleScope.launch {
            RestrictedAreaInit.progress.collect { value ->
                binding.progressBar.progress = (value * 100).toInt()
            }
        }
    }

    /**
     * isFinishing is false during a configuration-change recreation, so a rotation does not stop
     * the services in the middle of setup.
     */
    override fun onDestroy() {
        // Leaving the screen without a finished setup must not strand the bundled tunnel.
        if (isFinishing && !setupCompleted) stopServices("entry_gate_lowered")
        super.onDestroy()
    }

    private fun getAuthMethod(): String = authMethodExtra

    /**
     * Both UI helpers post through runOnUiThread so they can be called from coroutines on any
     * dispatcher.
     */
    private fun showStepMessage(resId: Int) {
        runOnUiThread { binding.tvStep.setText(resId) }
    }

    /**
     * Sets the status text and an absolute bar value in 0..100; the RestrictedAreaInit progress
     * collector can later overwrite that value.
     */
    fun setProgress(resId: Int, percent: Int) {
        runOnUiThread {
            binding.tvStatus.setText(resId)
            binding.progressBar.progress = percent
        }
    }

    /**
     * Flow:
     * 1. Wait for VPN permission
     * 2. Probe connectivity
     * 3. Try direct auth; on failure switch to the restricted-area flow
     */
    suspend fun runInitSetup() {
        // Marks the shared recovery state as the initial-setup phase before any step reports into
        // it.
        RestrictedAreaInit.beginPhase(RecoveryPhase.INITIAL_SETUP)
        // Hides a panel that an earlier run may have left visible.
        runOnUiThread { binding.errorPanel.visibility = View.GONE }
        // Without a stored token and without a device id registration is impossible,
        // so the service channel is not raised.
        if (getAuthMethod() == "device") {
            val storedToken = SecureAuthStore.getToken()
            // The preflight applies only to the device method; google and email sign-ins skip it,
            // and a stored token also lets the device method pass.
            if (storedToken.isNullOrBlank() && DeviceIds.validAndroidId(this) == null) {
                Log.e("InitSetupActivity", "init: device id unavailable — registration impossible, not raising the channel")
                RestrictedAreaInit.reportAuthPreflight("ready", "neither")
                runOnUiThread { binding.errorPanel.visibility = View.VISIBLE }
                return
            }
        }
        // Step 1: Wait for VPN permission first (before any network checks)
        setProgress(R.string.init_preparing, 15)
        // requestVpnConsent returns false on refusal or after its 120 s timeout, so this loop asks
        // again each time and setup does not advance until consent is given.
        while (!requestVpnConsent()) {
            Log.w("InitSetupActivity", "VPN permission still not granted — gate stays up, re-arming")
        }
        showStepMessage(R.string.init_step_vpn_ready)
        setProgress(R.string.init_checking, 35)
        delay(300)

        // The probe runs on the IO dispatcher. Its result picks one of three routes: NO_NETWORK
        // stops with the error panel, REACHABLE tries direct auth, and any other result goes
        // straight to the restricted flow.
        val reachability = withContext(Dispatchers.IO) {
            RestrictedAreaProbe(this@InitSetupActivity, "probe").probe()
        }
        if (reachability == DirectProbeResult.NO_NETWORK) {
            Log.w("InitSetupActivity", "init: no route — not entering the restricted flow")
            RestrictedAreaInit.reportAuthPreflight("ready", "neither")
            runOnUiThread { binding.errorPanel.visibility = View.VISIBLE }
            return
        }
        if (reachability == DirectProbeResult.REACHABLE) {
            var attempt = 1
            // Between tries the wait grows with the attempt number, attempt × 2000 ms; with
            // MAX_DIRECT_AUTH_ATTEMPTS at 1 the loop runs once and never waits.
            while (attempt <= MAX_DIRECT_AUTH_ATTEMPTS) {
                try {
                    // 40 is the bar percentage the attempt starts from. A false result or an
                    // exception both count as a failed attempt.
                    if (performDirectAuth(40)) {
                        finishSetup()
                        return
                    }
                    Log.w("InitSetupActivity", "Direct auth attempt $attempt returned success=false")
                } catch (e: Exception) {
                    // Flattens the cause chain into one log line, outermost first, for example
                    // "IOException: a <- SocketTimeoutException: b".
                    val chain = generateSequence(e as Throwable) { it.cause }
                        .joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
                    Log.w("InitSetupActivity", "Direct auth attempt $attempt/$MAX_DIRECT_AUTH_ATTEMPTS failed. chain=$chain")
                }
                if (attempt < MAX_DIRECT_AUTH_ATTEMPTS) {
                    delay(attempt * 2000L)
                }
                attempt++
            }
            Log.w("InitSetupActivity", "All $MAX_DIRECT_AUTH_ATTEMPTS direct-auth attempts failed, switching to restricted area flow")
        }

        // Reached when every direct attempt failed or the probe gave a result other than
        // NO_NETWORK or REACHABLE; analytics mark the region as restricted before the flow starts.
        RestrictedAreaInit.reportAuthPreflight("ready", "channel")
        AnalyticsLogger.getAnalytics().logEvent("restricted_area_detected", null)
        AnalyticsLogger.setRegionRestricted(true)
        Asmo360AnalyticsApi.reportStageAsync(this, "restricted_region_on")
        runRestrictedFlow()
    }

    /**
     * The last step of both flows. setupCompleted is set first, so onDestroy, triggered by the
     * finish below, leaves the tunnel running; the MMKV flag persists completion across restarts.
     */
    private fun finishSetup() {
        setupCompleted = true
        MmkvManager.setHasCompletedInitSetup(true)
        RestrictedAreaInit.state.value = SetupState.FINISHING
        RestrictedAreaInit.progress.value = 1f
        setProgress(R.string.init_almost_ready, 100)
        // Callers run on main-thread coroutines, so the view is touched directly here.
        binding.errorPanel.visibility = View.GONE
        // Navigation runs in a new coroutine, so it happens after the current call returns.
        lifecycleScope.launch {
            startActivity(Intent(this@InitSetupActivity, SimpleConnectActivity::class.java))
            finish()
        }
    }

    /**
     * Adds or updates the subscription for [url] and refreshes all subscriptions.
     * A newly created subscription selects its first non-bundled server.
     */
    private suspend fun importSubscription(url: String) {
        // Matches ignore the URL fragment, so a URL that differs only after '#' updates the stored
        // entry instead of adding a second one; for example "x#A" matches a stored "x#B".
        val subscriptions = MmkvManager.decodeSubscriptions()
        val urlStrip = url.substringBefore('#')
        val existing = subscriptions.firstOrNull { subscription ->
            subscription.second.url.substringBefore('#') == urlStrip
        }
        if (existing != null) {
            val item = existing.second
            // Only a changed URL rewrites the stored item. A non-blank fragment also becomes the
            // remarks, while a URI that fails to parse leaves the remarks as they were.
            if (item.url != url) {
                item.url = url
                val fragment = try {
                    URI(url).fragment?.takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                }
                if (fragment != null) {
                    item.remarks = fragment
                }
                MmkvManager.encodeSubscription(existing.first, item)
            }
            // An existing subscription is refreshed with all others but keeps the current server
            // selection.
            withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSubAll() }
            return
        }

        // Remarks come from a non-blank fragment, otherwise from the distribution display name,
        // which is also the fallback when the URI fails to parse.
        val remarks = try {
            URI(url).fragment?.takeIf { it.isNotBlank() } ?: DistributionConfig.subscriptionDisplayName
        } catch (e: Exception) {
            DistributionConfig.subscriptionDisplayName
        }
        val item = SubscriptionItem(
            remarks = remarks,
            url = url,
            enabled = true,
            autoUpdate = true,
            managed = true,
        )
        // Stored under a fresh id before the refresh, so updateConfigViaSubAll fetches it along
        // with every other subscription.
        MmkvManager.encodeSubscription(BrowserLauncher.generateId(), item)
        val count = withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSubAll() }
        // A server is picked only when the refresh reports a positive count. It is the first
        // stored server whose subscription URL is not a bundled URI; keys without a stored config
        // are skipped.
        if (count > 0) {
            val firstUserServer = MmkvManager.decodeServerList().firstOrNull { key ->
                val config = MmkvManager.decodeServerConfig(key) ?: return@firstOrNull false
                val subUrl = config.subscriptionId?.let { MmkvManager.decodeSubscription(it) }?.url
                !BundledConfigs.isBundledUri(subUrl)
            }
            if (firstUserServer != null) {
                MmkvManager.setSelectServer(firstUserServer)
            }
        }
    }

    /**
     * Chooses the request by auth method and transport. "google" needs the id token, "email" sends
     * email and password, and any other value falls back to device auth; the bundled flag selects
     * the ViaBundledTrustTunnel variants.
     */
    private suspend fun authenticate(deviceId: String, viaBundledTransport: Boolean): AuthResponse {
        val method = getAuthMethod()
        if (method == "google") {
            val idToken = googleIdToken ?: throw IllegalStateException("google auth requested without idToken")
            if (viaBundledTransport) {
                return ApiService.authGoogleViaBundledTrustTunnel(idToken, deviceId = deviceId)
            }
            return ApiService.authGoogle(idToken, deviceId = deviceId)
        }
        if (method == "email") {
            if (viaBundledTransport) {
                return com.dalrinia.vpn.subscription.loginWithEmailViaBundledTrustTunnelRequest(email ?: "", password ?: "")
            }
            return com.dalrinia.vpn.subscription.loginWithEmailRequest(email ?: "", password ?: "", null, false)
        }
        if (viaBundledTransport) {
            return ApiService.authDeviceViaBundledTrustTunnel(deviceId)
        }
        return ApiService.authDevice(deviceId)
    }

    /**
     * Returns true when setup may finish: either a stored token or a fresh successful auth,
     * followed by a config step that imports servers or leaves a non-empty cache. Returns false on
     * an invalid ANDROID_ID, an unsuccessful auth, or no servers at all. Exceptions from the
     * network calls propagate to the catch in runInitSetup.
     */
    private suspend fun performDirectAuth(startProgress: Int): Boolean {
        // Step 2: Load profiles
        setProgress(R.string.init_loading_profiles, startProgress)

        // Check if we already have auth token
        val storedToken = SecureAuthStore.getToken()
        val token: String

        // A stored token skips authentication entirely, so this branch records no sign-in
        // analytics and no trial info.
        if (!storedToken.isNullOrBlank()) {
            showStepMessage(R.string.init_step_auth_ok)
            AnalyticsLogger.setRegionRestricted(false)
            Asmo360AnalyticsApi.reportStageAsync(this, "restricted_region_off")
            token = storedToken
        } else {
            // Only the device method needs a valid ANDROID_ID; returning false here counts as a
            // failed attempt in runInitSetup.
            val deviceId = when (getAuthMethod()) {
                "device" -> DeviceIds.validAndroidId(this)
                    ?: run { Log.e("InitSetupActivity", "performDirectAuth: invalid ANDROID_ID, aborting"); return false }
                else -> DeviceIds.deviceIdentifier(this)
            }
            val response = authenticate(deviceId, viaBundledTransport = false)
            val responseToken = response.token

            // Both success and a non-null token are required; a failed response is reported to
            // analytics but does not throw.
            if (!response.success || responseToken == null) {
                val provider = Asmo360AnalyticsApi.providerForMethod(getAuthMethod())
                Asmo360AnalyticsApi.reportInteraction("auth_result", provider, "failed")
                return false
            }

            Asmo360AnalyticsApi.reportCritical("bootstrap_direct")
            applyAuthResponse(response)
            trustTunnelUri = response.vpnConfig?.trustTunnelUri

            showStepMessage(R.string.init_step_auth_ok)

            AnalyticsLogger.getAnalytics().logEvent("auth_login") {
                param("method", getAuthMethod())
            }
            reportSigninAnalytics()

            // Users on the direct flow are free users.
            AnalyticsLogger.getAnalytics().setUserProperty("subscription_type", "free")
            AnalyticsLogger.setRegionRestricted(false)
            Asmo360AnalyticsApi.reportStageAsync(this, "restricted_region_off")

            // Track active trial from auth response
            val trial = response.trial
            // Trial info is stored only when the trial is active; an absent or inactive trial
            // leaves any stored trial info untouched.
            if (trial != null && trial.isTrialActive) {
                MmkvManager.encodeTrialInfo(true, trial.trialEndsAt, trial.trialDays)
            }

            token = responseToken
        }

        // Direct auth done → SilentTunnel no longer needed
        lifecycleScope.launch { SilentTunnelManager.stop(applicationContext) }
        // Both launches are fire-and-forget. The token write runs on IO and is not awaited; the
        // config request below uses the local token instead.
        lifecycleScope.launch(Dispatchers.IO) { SecureAuthStore.updateToken(token) }

        setProgress(R.string.init_loading_profiles, 70)

        // Step 3: Try to get VPN config
        val vpnConfigResponse = ApiService.getVpnConfig(token)
        val importUrl = vpnConfigResponse.subscriptionUrl

        // A failed or URL-less config response is tolerated when cached servers exist, so setup
        // goes on with the old servers.
        if (!vpnConfigResponse.success || importUrl == null) {
            // Not critical if cached servers exist
            if (MmkvManager.decodeServerList().isEmpty()) return false
        } else {
            setProgress(R.string.init_almost_ready, 85)

            val newSubStrip = importUrl.substringBefore('#')
            // Counted before the import, so a zero result from the new subscription can fall back
            // to whatever was already stored.
            val preImportCount = MmkvManager.decodeServerList().size

            importSubscription(importUrl)

            // Only the new subscription's servers count; other stored servers do not.
            if (countSubscriptionServers(newSubStrip) > 0) {
                // Remove old subscriptions from previous auth (multi-account scenario)
                MmkvManager.decodeSubscriptions().forEach { subscription ->
                    val subId = subscription.first
                    val subUrl = subscription.second.url
                    // Each subscription whose stripped URL differs from the new one is removed
                    // together with its servers, whatever its origin.
                    if (subUrl.substringBefore('#') != newSubStrip) {
                        MmkvManager.removeServerViaSubid(subId)
                        MmkvManager.removeSubscription(subId)
                    }
                }

                // Reset group cache so UI re-fetches fresh data from MMKV
                MmkvManager.encodeSettings("cache_subscription_id", "")

                showStepMessage(R.string.init_step_profiles_loaded)
            } else {
                Log.e("InitSetupActivity", "Normal flow: 0 configs after import, preImport=$preImportCount — keeping existing cache")
                // With nothing cached before the import and nothing imported by it, direct auth
                // counts as failed.
                if (preImportCount == 0) return false
                // Had configs before import, keep them as fallback
            }
        }
        // Cache subscription status for splash screen access checks
        VpnTunnelHelper.statusCache.cacheSubscriptionStatus(this, TAG)
        return true
    }

    /**
     * Restricted-area flow: brings up the bundled TrustTunnel, authenticates
     * through it, imports the subscription and switches to the user's server.
     */
    suspend fun runRestrictedFlow() {
        restrictedFlowActive = true
        // A refusal finishes setup at once, with no tunnel and no auth in this flow.
        if (!ServiceChannelGate.mayRaise("restricted_area_init")) {
            Log.w("InitSetupActivity", "restricted flow: gate refused (returning user) — completing without the channel")
            finishSetup()
            return
        }
        runOnUiThread { binding.errorPanel.visibility = View.GONE }
        RestrictedAreaInit.markConnecting()
        setProgress(R.string.init_connecting_vpn, 40)

        // Step R1: Resolve a reachable bundled endpoint; null when all are blocked.
        val endpoint = RestrictedAreaResolver.resolveEndpoint()
        if (endpoint == null) {
            Log.e("InitSetupActivity", "[FALLBACK-1] All endpoints blocked")
            handleRestrictedFailure("node_dead", "all_endpoints_blocked")
            return
        }

        // Step R2: Create the bundled config as a subscription item
        setProgress(R.string.init_creating_profile, 45)

        // The resolved endpoint as a URI string; it becomes both the subscription URL and the
        // server config.
        val bundledUri = endpoint.toUri()

        val bundledConfig = TrustTunnelFmt.parse(bundledUri)
        // A URI that fails to parse is only logged. The service below is still started with
        // whatever server is already selected.
        if (bundledConfig == null) {
            Log.e("InitSetupActivity", "Failed to parse bundled TrustTunnel URI")
        } else {
            AnalyticsLogger.getAnalytics().logEvent("bundled_config_used", null)
            AnalyticsLogger.getAnalytics().logEvent("config_import") {
                param("method", "bundled")
                param("type", "subscription")
            }
            // Stored as a managed subscription with autoUpdate off. The server config is tied to
            // it through subscriptionId, so isBundledUri checks elsewhere can tell it apart from
            // user servers.
            val item = SubscriptionItem(
                remarks = "ASMO-TrustTunnel-Bundled",
                url = bundledUri,
                enabled = true,
                autoUpdate = false,
                managed = true,
            )
            val subId = BrowserLauncher.generateId()
            MmkvManager.encodeSubscription(subId, item)
            bundledConfig.subscriptionId = subId
            // An empty key is passed, and the returned id becomes the selected server.
            val configId = MmkvManager.encodeServerConfig("", bundledConfig)
            MmkvManager.setSelectServer(configId)
        }

        showStepMessage(R.string.init_step_profile_created)

        // Step R3: Start VPN with the fresh config
        // Clear stale flag so the service does not auto-restart with an old config
        MmkvManager.encodeSettings("tt_vpn_was_running", false)
        // A false result means the service did not start. A failed consent request or a second
        // refusal both end as a permission failure.
        val started = TrustTunnelServiceManager.startService(this)
        if (!started) {
            // The service refuses to start without VPN consent: ask once and retry.
            Log.w("InitSetupActivity", "restricted flow: service refused to start without VPN consent — asking for it")
            val consentOk = requestVpnConsent()
            if (!consentOk || !TrustTunnelServiceManager.startService(this)) {
                handleRestrictedFailure("permission_missing", "no_vpn_consent")
                return
            }
        }

        // Wait up to 60s for the tunnel to reach the running state.
        val vpnConnected = VpnTunnelHelper.tunnelWatch.awaitTunnelRunning(60_000L, 500L)

        // One restart follows a 3 s pause, and the second wait has the same 60 s limit, so this
        // step can take about 123 s in total.
        if (!vpnConnected) {
            Log.e("InitSetupActivity", "Bundled VPN failed to connect")
            // First attempt failed — retry once before declaring failure
            setProgress(R.string.init_still_connecting, 45)
            delay(3000)

            // Retry: restart service
            MmkvManager.encodeSettings("tt_vpn_was_running", false)
            val retryStarted = TrustTunnelServiceManager.startService(this)
            if (!retryStarted) {
                handleRestrictedFailure("permission_missing", "no_vpn_consent")
                return
            }

            val retryConnected = VpnTunnelHelper.tunnelWatch.awaitTunnelRunning(60_000L, 500L)
            if (!retryConnected) {
                Log.e("InitSetupActivity", "[FALLBACK-2] Bundled VPN failed to connect after retry")
                handleRestrictedFailure("tunnel_start_fail", "bundled_vpn_not_connected")
                return
            }
        }

        setProgress(R.string.init_registering, 60)

        // Step R4: Confirm the tunnel can carry real traffic
        val trafficConfirmed = VpnTunnelHelper.tunnelWatch.awaitTunnelReady(30_000L, 2000L)

        if (!trafficConfirmed) {
            Log.e("InitSetupActivity", "[FALLBACK-3] Tunnel never became ready for traffic")
            handleRestrictedFailure("no_first_byte", "tunnel_not_ready")
            return
        }

        // Step R5: Auth through tunnel
        runRestrictedAuth()
    }

    /**
     * Authenticates through the bundled tunnel, then imports the subscription
     * and switches to the user's server. Failures are reported to analytics.
     */
    private suspend fun runRestrictedAuth() {
        // With an invalid ANDROID_ID on the device method, setup is marked finished without auth
        // instead of being retried.
        val deviceId = when (getAuthMethod()) {
            "device" -> DeviceIds.validAndroidId(this)
                ?: run { Log.e("InitSetupActivity", "Auth through tunnel: invalid ANDROID_ID, aborting"); finishSetup(); return }
            else -> DeviceIds.deviceIdentifier(this)
        }

        try {
            val authResponse = authenticate(deviceId, viaBundledTransport = true)
            val authToken = authResponse.token

            // Both success and a non-null token are required; otherwise the attempt becomes an
            // http_error failure, which may retry the whole flow.
            if (!authResponse.success || authToken == null) {
                Log.e("InitSetupActivity", "Auth through tunnel failed")
                val provider = Asmo360AnalyticsApi.providerForMethod(getAuthMethod())
                Asmo360AnalyticsApi.reportInteraction("auth_result", provider, "failed")
                handleRestrictedFailure("http_error", "auth_unsuccessful")
                return
            }

            val userId = authResponse.user?.id
            val isNew = authResponse.isNewUser
            val hasToken = authToken.isNotEmpty()
            Log.e("InitSetupActivity", "Auth OK: userId=$userId, isNew=$isNew, hasToken=$hasToken")

            Asmo360AnalyticsApi.reportCritical("bootstrap_k3")
            // Applied before the config fetch, so the subscription manager sees the new session
            // even if the import below yields nothing.
            applyAuthResponse(authResponse)
            trustTunnelUri = authResponse.vpnConfig?.trustTunnelUri

            showStepMessage(R.string.init_step_auth_ok)

            reportSigninAnalytics()

            // Track active trial from auth response
            val trial = authResponse.trial
            if (trial != null && trial.isTrialActive) {
                MmkvManager.encodeTrialInfo(true, trial.trialEndsAt, trial.trialDays)
            }

            // Auth done through bundled tunnel → SilentTunnel no longer needed
            lifecycleScope.launch { SilentTunnelManager.stop(applicationContext) }
            // The token is read from the response again; the check above has already shown it is
            // non-null.
            lifecycleScope.launch(Dispatchers.IO) { authResponse.token?.let { SecureAuthStore.updateToken(it) } }

            setProgress(R.string.init_loading_profiles, 75)

            val vpnConfigResponse = ApiService.getVpnConfig(authToken)
            val subscriptionUrl = vpnConfigResponse.subscriptionUrl

            // An unsuccessful config response is not a failure by itself: control falls through to
            // the server count after the try.
            if (vpnConfigResponse.success && subscriptionUrl != null) {
                setProgress(R.string.init_almost_ready, 85)

                val newSubStrip = subscriptionUrl.substringBefore('#')
                val preImportCount = MmkvManager.decodeServerList().size

                importSubscription(subscriptionUrl)

                val importedCount = countSubscriptionServers(newSubStrip)
                // If the new subscription yields zero servers, the old cache is kept and the
                // switch to a user server is skipped.
                if (importedCount <= 0) {
                    Log.e("InitSetupActivity", "importSubscription returned 0 configs (preImport=$preImportCount) — keeping existing cache")
                } else {
                    // Remove old subscriptions from previous auth
                    MmkvManager.decodeSubscriptions().forEach { subscription ->
                        val subId = subscription.first
                        val subUrl = subscription.second.url
                        if (subUrl.substringBefore('#') != newSubStrip) {
                            MmkvManager.removeServerViaSubid(subId)
                            MmkvManager.removeSubscription(subId)
                        }
                    }
                    showStepMessage(R.string.init_step_profiles_loaded)

                    // Cache subscription status for splash screen access checks
                    VpnTunnelHelper.statusCache.cacheSubscriptionStatus(this, TAG)

                    // Runs only after stale subscriptions have been pruned, so the remaining user
                    // servers come from the new subscription.
                    switchToUserTrustTunnel()
                }
            }
        } catch (e: Exception) {
            val chain = generateSequence(e as Throwable) { it.cause }
                .joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
            Log.e("InitSetupActivity", "[FALLBACK-4] authDevice exception. chain=$chain", e)
            // Picks the first cause in the chain with a known network type; for example, an
            // IOException wrapping a SocketTimeoutException maps to "timeout", and a chain with no
            // match gives "unknown".
            val failureMode = generateSequence(e as Throwable) { it.cause }
                .firstNotNullOfOrNull { cause ->
                    when (cause) {
                        is UnknownHostException -> "dns_unresolved"
                        is SocketTimeoutException -> "timeout"
                        is ConnectException -> "tcp_refused"
                        is SSLException -> "tls_failed"
                        else -> null
                    }
                } ?: "unknown"
            handleRestrictedFailure(failureMode, "auth_exception_" + e.javaClass.simpleName)
            return
        }

        // Any stored server is enough to finish; an empty list after all of the above is the
        // config_empty failure.
        val serverCount = MmkvManager.decodeServerList().size
        if (serverCount != 0) {
            finishSetup()
            return
        }
        Log.e("InitSetupActivity", "Init setup completed with 0 configs!")
        handleRestrictedFailure("config_empty", "no_configs_after_import")
    }

    /**
     * Auto-retry on restricted-area failure: up to [MAX_RESTRICTED_RETRIES]
     * retries after a 2.5s pause, then the error UI is shown.
     */
    private suspend fun handleRestrictedFailure(failureMode: String, diag: String?) {
        // The diagnostic is blanked only for the log line; the report below receives diag as
        // given, possibly null.
        val diagSafe = diag.orEmpty()
        Log.w("InitSetupActivity", "restricted-area attempt failed: $failureMode $diagSafe (retry $restrictedRetryCount/$MAX_RESTRICTED_RETRIES)")
        // Every failure is reported, including the last one, which shows the error panel.
        Asmo360AnalyticsApi.reportCritical("connect_failed", failureMode, diag)

        if (restrictedRetryCount >= MAX_RESTRICTED_RETRIES) {
            runOnUiThread { binding.errorPanel.visibility = View.VISIBLE }
            return
        }

        // The retry recurses through runRestrictedFlow, so each retry resolves an endpoint again
        // and stores another bundled subscription and server entry.
        restrictedRetryCount++
        setProgress(R.string.init_still_connecting, 40)
        delay(2500)
        runRestrictedFlow()
    }

    /** Stops the silent tunnel and the bundled TrustTunnel service, ignoring errors. */
    private fun stopServices(reason: String) {
        // Each stop has its own try, so an exception from the first does not skip the second.
        // Not waited for here (onDestroy is not a coroutine): the service-account tunnel is asked to stop.
        try {
            if (SilentTunnelManager.isActive()) TrustTunnelServiceManager.stopService(applicationContext, reason)
        } catch (_: Exception) {
        }
        try {
            TrustTunnelServiceManager.stopService(this, reason)
        } catch (_: Exception) {
        }
    }

    // Picks the first non-bundled user server (TrustTunnel preferred) and
    // replaces the bundled tunnel with V2Ray on it.
    private suspend fun switchToUserTrustTunnel() {
        // A user server is one whose subscription URL is not bundled and which has both a host and
        // a port; keys without a stored config never qualify.
        fun isUserServer(key: String): Boolean {
            val config = MmkvManager.decodeServerConfig(key) ?: return false
            val subUrl = config.subscriptionId?.let { MmkvManager.decodeSubscription(it) }?.url
            if (BundledConfigs.isBundledUri(subUrl)) return false
            return !config.server.isNullOrEmpty() && !config.serverPort.isNullOrEmpty()
        }

        // Without any user server, import the personal TrustTunnel URI from the auth response.
        if (MmkvManager.decodeServerList().none { isUserServer(it) }) {
            val personalUri = trustTunnelUri
            if (personalUri != null && personalUri.isNotBlank()) {
                try {
                    withContext(Dispatchers.IO) {
                        val personalConfig = trustTunnelUri?.let { TrustTunnelFmt.parse(it) }
                        if (personalConfig != null) {
                            MmkvManager.encodeServerConfig("", personalConfig)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("InitSetupActivity", "switchToUserTrustTunnel: personal URI import failed: ${e.message}")
                }
            }
        }

        val freshConfig = MmkvManager.decodeServerList().filter { isUserServer(it) }
        // TrustTunnel configs win: a TrustTunnel config later in the list is chosen over another
        // type earlier in it. Otherwise the first user server in stored order is used.
        val targetKey = freshConfig.find { MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TRUSTTUNNEL }
            ?: freshConfig.firstOrNull()
        // With no target, both tunnels are stopped and nothing is selected or started here.
        if (targetKey == null) {
            Log.w("InitSetupActivity", "No user server found after import — tearing down bundle (never keep service account)")
            CoroutineScope(Dispatchers.IO).launch { SilentTunnelManager.stop(applicationContext) }
            stopServices("no_personal_config")
            return
        }
        // The selection is saved first. V2Ray starts only after the bundled service has been asked
        // to stop, waited for up to 3000 ms, plus a 500 ms pause.
        MmkvManager.setSelectServer(targetKey)
        // Launched in a standalone IO scope rather than lifecycleScope, so finishing the activity
        // does not cancel it.
        CoroutineScope(Dispatchers.IO).launch { SilentTunnelManager.stop(applicationContext) }
        EntryRace.beforeLeavingServiceChannel(applicationContext)
        TrustTunnelServiceManager.stopServiceAndWait(this, 3000L, "personal_config_received")
        delay(500)
        V2RayServiceManager.startVService(this)
    }

    /**
     * Hands the response to the SubscriptionManager singleton, then clears the cached subscription
     * id on IO. Both launches are fire-and-forget.
     */
    private fun applyAuthResponse(response: AuthResponse) {
        val subscriptionManager = SubscriptionManager.getInstance(applicationContext)
        subscriptionManager.onAuthResponseReceived(response)
        lifecycleScope.launch(Dispatchers.IO) { MmkvManager.encodeSettings("cache_subscription_id", "") }
        lifecycleScope.launch { SilentTunnelManager.stop(applicationContext) }
    }

    /** Reports the `signin_{provider}` stage and the successful `auth_result` interaction. */
    private fun reportSigninAnalytics() {
        // The provider is derived from the same auth method used for the request, so stage and
        // interaction name the same provider.
        val provider = Asmo360AnalyticsApi.providerForMethod(getAuthMethod())
        Asmo360AnalyticsApi.reportStageAsync(this, Asmo360AnalyticsApi.signinStageForProvider(provider))
        Asmo360AnalyticsApi.reportInteraction("auth_result", provider, "success")
    }

    /**
     * Ask the user for VPN app permission.
     * Shows system dialog. Returns true if granted; a timeout counts as refused.
     */
    private suspend fun requestVpnConsent(): Boolean {
        // An exception from the check counts as not granted, so the consent screen is shown.
        val alreadyGranted = try {
            ForeignVpn.consentGranted(this)
        } catch (e: Exception) {
            Log.w("VpnConsentGate", "prepare() threw, treating as NOT granted: ${e.message}")
            false
        }
        if (alreadyGranted) {
            return true
        }

        val intent = Intent(this, VpnConsentGateActivity::class.java)

        val deferred = CompletableDeferred<Boolean>()
        // The deferred is stored before launching so the result callback can complete it; a result
        // arriving after the timeout, before any new request, finds consentJob null and is
        // dropped.
        consentJob = deferred
        vpnConsentLauncher.launch(intent)

        // withTimeoutOrNull yields null on expiry, which the elvis turns into a refusal; a result
        // of false is returned as is.
        return withTimeoutOrNull(VPN_CONSENT_TIMEOUT_MS) { deferred.await() } ?: run {
            Log.w("InitSetupActivity", "VPN permission: no result within ${VPN_CONSENT_TIMEOUT_MS}ms — treating as refused")
            consentJob = null
            false
        }
    }

    companion object {
        /** Upper bound for the VPN-consent result wait; on expiry consent counts as refused. */
        private const val VPN_CONSENT_TIMEOUT_MS = 120_000L
        private const val TAG = "InitSetupActivity"
        /**
         * Retries after the first failure, so the restricted flow runs at most three times in one
         * activity.
         */
        private const val MAX_RESTRICTED_RETRIES = 2
        private const val MAX_DIRECT_AUTH_ATTEMPTS = 1
        const val INITIAL_STEP = 0
    }
}
