package com.dalrinia.vpn.subscription

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import app.core.DeviceIds
import app.core.SiteIconCache
import com.android.billingclient.api.Purchase
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.Asmo360ApiManager
import com.dalrinia.vpn.handler.DirectFailed
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.NetChangeRoute
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.PushNotificationManager
import com.dalrinia.vpn.handler.StatsCache
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.handler.VpnEntriesStore
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Manages authentication and subscription state.
 * Google Play billing is handled by [BillingManager].
 *
 * Use [getInstance] to obtain the singleton.
 */
class SubscriptionManager private constructor(internal val context: Context) {

    internal val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    var billingManager: BillingManager? = null
        private set

    // StateFlows
    internal val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    internal val _subscriptionState = MutableStateFlow<SubscriptionState>(SubscriptionState.Unknown)
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState

    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    internal val _allSubscriptions = MutableStateFlow<List<SubscriptionItem>>(emptyList())
    val allSubscriptions: StateFlow<List<SubscriptionItem>> = _allSubscriptions

    /** Signals that subscription data changed and UI should refresh */
    internal val _subscriptionChanged = MutableStateFlow(false)
    val subscriptionChanged: StateFlow<Boolean> = _subscriptionChanged

    /**
     * Pulse carrying a timestamp, emitted by [markLimitResetOptimistic]
     * (also reached via [notifyLimitResetFromPush]).
     */
    private val _limitResetPulse = MutableSharedFlow<Long>(
        replay = 0,
        extraBufferCapacity = 4
    )
    val limitResetPulse: SharedFlow<Long> = _limitResetPulse

    /** Signals that user needs to re-authenticate (token revoked or expired) */
    internal val _needsReauth = MutableStateFlow(false)
    val needsReauth: StateFlow<Boolean> = _needsReauth

    /**
     * Signals that the current account is banned. Distinct from [needsReauth]:
     * the UI shows a contact-support flow instead of the re-auth prompt.
     */
    private val _needsContactSupport = MutableStateFlow(false)
    val needsContactSupport: StateFlow<Boolean> = _needsContactSupport

    /**
     * True while the activation poller is waiting for a payment to land on the backend.
     */
    internal val _paymentVerifying = MutableStateFlow(false)
    val paymentVerifying: StateFlow<Boolean> = _paymentVerifying

    /** Handle to the in-flight activation poller so we can cancel it on resume. */
    private var activationPollJob: Job? = null

    private val authWriteLock = Any()

    @Volatile
    private var isReAuthenticating = false

    // ==================== Account Operations ====================

    /**
     * Swap the stored auth token and the network layer's token without altering
     * any other identity field.
     */
    fun updateAuthToken(token: String) {
        // The stored token and the network layer's token are swapped under one lock, so two
        // concurrent writers cannot leave them different.
        synchronized(authWriteLock) {
            SecureAuthStore.updateToken(token)
            Asmo360ApiManager.setAuthToken(token)
        }
    }

    /** True when the current logged-in account is a device-only account */
    fun isDeviceAccount(): Boolean =
        SecureAuthStore.isDeviceAccount() || SecureAuthStore.getRegistrationType().equals("device", ignoreCase = true)

    /** Current user's email (null if nothing stored). Use [getDisplayEmail] for UI rendering. */
    fun getUserEmail(): String? = SecureAuthStore.getUserEmail()

    /** Current user's ID (null if nothing stored) */
    fun getUserId(): Int? = SecureAuthStore.getUserId()

    /** Current user's display name (null if nothing stored) */
    fun getUserName(): String? = SecureAuthStore.getUserName()

    /** User-facing identity string for the account screen, as resolved by [SecureAuthStore]. */
    fun getDisplayEmail(): String? = SecureAuthStore.getDisplayEmail()

    fun getAuthToken(): String? = SecureAuthStore.getToken()

    /**
     * Re-authenticate using ANDROID_ID when the token is invalid/expired.
     * Only updates the auth token; user info is updated only when the same user comes back.
     */
    internal fun reAuthenticateDevice() {
        // Don't re-auth while limited — the auth failure may be caused by the environmental condition.
        if (LimitController.INSTANCE.isLimited) {
            Log.w(TAG, "reAuthenticateDevice suppressed: limited active (environmental auth failure)")
            return
        }
        // Guards against a loop: loadSubscriptionStatus() below can hit a 401 and call back in
        // here. The flag is cleared only when the launched coroutine ends.
        if (isReAuthenticating) {
            Log.w(TAG, "Already re-authenticating, skipping to prevent infinite loop")
            return
        }
        // Linked (non-device) identities must not be replaced by a device identity;
        // ask for interactive re-login instead.
        if (!isDeviceAccount()) {
            Log.w(TAG, "reAuthenticateDevice gated by A7: linked identity present, requesting interactive re-auth")
            _needsReauth.value = true
            return
        }
        // Refuse to call /auth/device until the install has passed the sign-in door.
        if (!MmkvManager.hasCompletedInitSetup()) {
            Log.w(TAG, "reAuthenticateDevice refused: install has not passed the sign-in door yet")
            Asmo360AnalyticsApi.reportCritical("launch_auth", "no_signin", null, null, "refused")
            return
        }
        isReAuthenticating = true
        scope.launch {
            try {
                val contentResolver = context.contentResolver
                // ANDROID_ID may be null, so it is checked before use.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                // 9774d56d682e549c is a known shared ANDROID_ID value and is not usable as a device id
                if (!deviceId.isNullOrBlank() && deviceId != "9774d56d682e549c") {
                    val response = ApiService.authDevice(deviceId)

                    if (response.token != null) {
                        // Update just the token, preserving all user identity fields
                        updateAuthToken(response.token)
                        // Only update user info if response returns the SAME user we were logged in as
                        val existingUserId = SecureAuthStore.getUserId()
                        val responseUserId = response.user?.id
                        // A mismatch is recognised only when both ids are known. Example: no
                        // stored id and a response id of 42 falls to the else branch and stores
                        // 42.
                        if (existingUserId != null && responseUserId != null && existingUserId != responseUserId) {
                            Log.w(TAG, "reAuthenticateDevice returned user.id=$responseUserId but we were logged in as $existingUserId — keeping previous identity")
                        } else {
                            response.user?.let { u ->
                                SecureAuthStore.updateUserInfo(u.id, u.email, u.name, u.emailIsPlaceholder)
                            }
                        }
                        // Refreshes the subscription status under the new token.
                        loadSubscriptionStatus()
                    }
                } else {
                    Log.e(TAG, "Invalid ANDROID_ID in reAuthenticateDevice, skipping")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Re-authentication failed: ${e.message}")
            } finally {
                isReAuthenticating = false
            }
        }
    }

    /**
     * Register email + password on a device account.
     * Reuses the existing auth_token.
     */
    fun registerAccount(email: String, password: String, name: String? = null, onSuccess: (RegisterAccountResponse) -> Unit, onError: (String) -> Unit) {
        // The token is read once here; the registration flow uses this value even if the token
        // changes meanwhile.
        val token = getAuthToken() ?: run { onError("Not authenticated"); return }
        if (!isDeviceAccount()) { onError("Only device accounts can be registered"); return }

        _isLoading.value = true
        _error.value = null

        scope.launch {
            registerAccountFlow(token, email, password, name, onSuccess, onError)
        }
    }

    /** Resolves the current identity via the user profile in the background. */
    private fun resolveIdentityFromProfile(token: String) {
        scope.launch {
            resolveIdentityFromProfileFlow(token)
        }
    }

    /**
     * Auth write under [authWriteLock] so the stored session and the network layer's
     * bearer token are updated together. Also resets the rate-limit timestamp.
     */
    internal fun saveAuthAtomic(
        token: String,
        userId: Int? = null,
        userEmail: String? = null,
        userName: String? = null,
        userAvatar: String? = null,
        isDeviceAccount: Boolean? = null,
        registrationType: String? = null,
        emailIsPlaceholder: Boolean? = null
    ) {
        // Clears the rate-limit timestamp left by the previous session before the new auth is
        // stored.
        Asmo360ApiManager.lastRateLimitMs = 0L
        synchronized(authWriteLock) {
            SecureAuthStore.saveAuth(token, userId, userEmail, userName, userAvatar, isDeviceAccount, registrationType, emailIsPlaceholder)
            Asmo360ApiManager.setAuthToken(token)
        }
    }

    /**
     * Applies a successful auth response. Only writes data that was actually provided.
     */
    fun onAuthResponseReceived(response: AuthResponse) {
        val token = response.token
        if (!response.success || token.isNullOrBlank()) {
            Log.w(TAG, "onAuthResponseReceived: response not successful or missing token")
            return
        }
        val u = response.user
        // A new user whose email carries the device placeholder domain is a device account
        val isDevicePlaceholder = response.isNewUser && u?.email?.endsWith(".examplevpn.example") == true
        applyAuthSuccess(
            token, u?.id, u?.email, u?.name, u?.avatar, isDevicePlaceholder,
            emailIsPlaceholder = u?.emailIsPlaceholder,
        )
    }

    /**
     * Write a successful auth response to the stores and flows, then refresh.
     * When the user id changes from the last logged-in one, the prior user's
     * user-scoped data is wiped first.
     */
    internal fun applyAuthSuccess(
        token: String,
        userId: Int?,
        email: String?,
        name: String?,
        avatar: String? = null,
        isDeviceAccount: Boolean? = null,
        registrationType: String? = null,
        emailIsPlaceholder: Boolean? = null,
    ) {
        // Read before saveLastLoggedInUserId below overwrites it; otherwise the account-switch
        // check could never fire.
        val previousUserId = SecureAuthStore.getLastLoggedInUserId()
        // The new auth is saved before the wipe. The wipe leaves SecureAuthStore alone, so the new
        // token survives it.
        saveAuthAtomic(token, userId, email, name, avatar, isDeviceAccount, registrationType, emailIsPlaceholder)
        if (userId != null) {
            SecureAuthStore.saveLastLoggedInUserId(userId)
        }
        // Account switch: user-scoped data from the old user must not bleed into the new session.
        if (previousUserId != null && userId != null && previousUserId != userId) {
            wipeUserScopedDataForAccountSwitch()
        }
        _isLoggedIn.value = true
        _needsReauth.value = false
        _needsContactSupport.value = false
        // Runs after the flags are reset, so the refresh happens under the new logged-in state.
        forceRefreshAll()
        // Register push token now that we have auth
        scope.launch(Dispatchers.IO) {
            PushNotificationManager.forceRegisterAfterLogin(context)
        }
    }

    /**
     * Wipe every user-scoped cache, prefs blob and server list. Used on logout and on
     * a user-id change, so data from the prior account doesn't leak into the new one.
     */
    private fun wipeUserScopedDataForAccountSwitch() {
        Asmo360ApiManager.lastRateLimitMs = 0L
        VpnEntriesStore.INSTANCE.clear()
        DirectFailed.INSTANCE.reset()
        NetChangeRoute.reset()
        ProtectionSync.wipeAccount()
        StatsCache.wipeAccount()
        SiteIconCache.clear(context)
        // Failures here are ignored so the rest of the wipe still runs.
        try {
            MmkvManager.removeSettings("bypass_settings_cache")
        } catch (_: Throwable) {
        }
        // Stopping the VPN may fail; the wipe continues either way.
        try {
            V2RayServiceManager.stopVService(context, "account_changed")
        } catch (e: Exception) {
            Log.w(TAG, "stopVService on account switch failed (non-fatal): ${e.message}")
        }
        // This also drops the cached subscription status and any pending payment start time and
        // baseline.
        prefs.edit().clear().apply()

        MmkvManager.removeAllServer()
        MmkvManager.clearAllSubscriptionCaches()
        GiftCardsRepository.clear()
        GiftNoticesRepository.clear()
        MmkvManager.encodeSettings("cache_subscription_id", "")
        try {
            context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
                .edit().clear().apply()
            // Clears the stored push data and rotates the FCM token, so the next account does not
            // reuse the previous account's push registration.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: Exception) {
            Log.w(TAG, "FCM rotate on user-switch failed (non-fatal): ${e.message}")
        }
        _allSubscriptions.value = emptyList()
    }

    /**
     * Acknowledge that the subscription change has been handled by the UI.
     */
    fun acknowledgeSubscriptionChange() {
        _subscriptionChanged.value = false
    }

    /**
     * Apply a merge response. Persists the new auth token and, when a different
     * survivor user is returned, its identity.
     *
     * The survivor id comes from the top-level user id, or from the nested user;
     * 0 is treated as missing.
     *
     * @return true when `accountSwitched` was set and the switch was applied or is being resolved.
     */
    fun applyMergeResult(
        token: String?,
        topLevelUserId: Int?,
        accountSwitched: Boolean,
        responseUser: MergeSurvivorUser?,
    ): Boolean {
        // A blank token changes nothing and reports no switch.
        if (token.isNullOrBlank()) return false
        // ?: only replaces null. A top-level 0 is kept, so the nested id is not consulted.
        // Example: (0, user.id = 7) gives survivorId 0 and resolvedId null.
        val survivorId = topLevelUserId ?: responseUser?.id
        // Treat 0 top-level as "backend didn't stamp"
        val resolvedId = survivorId?.takeIf { it != 0 }
        val wasLoggedInAs = SecureAuthStore.getUserId()
        // A switch is detected only when both ids are known and differ.
        val switched = resolvedId != null && wasLoggedInAs != null && resolvedId != wasLoggedInAs
        if (accountSwitched) {
            if (resolvedId == null) {
                // Backend flagged a switch but didn't carry the survivor id — resolve via the profile.
                Log.e(TAG, "applyMergeResult: accountSwitched=true but no survivor id — resolving via /user/profile")
                resolveIdentityFromProfile(token)
                // Returns true even though the identity is still being resolved in the background.
                return true
            }
            Log.w(TAG, "applyMergeResult: account switched to survivor id=$resolvedId")
            applyAuthSuccess(
                token = token,
                userId = resolvedId,
                email = responseUser?.email,
                name = responseUser?.name,
                isDeviceAccount = responseUser?.isDeviceAccount,
                registrationType = responseUser?.registrationType,
                emailIsPlaceholder = responseUser?.emailIsPlaceholder,
            )
            return true
        }
        // Same user, or an id that cannot be compared: only the token is swapped.
        if (!switched) {
            updateAuthToken(token)
            return false
        }
        // Different user without an account switch: swap the token and store the returned identity.
        updateAuthToken(token)
        SecureAuthStore.updateUserInfo(resolvedId, responseUser?.email, responseUser?.name, responseUser?.emailIsPlaceholder)
        responseUser?.isDeviceAccount?.let {
            SecureAuthStore.setIsDeviceAccount(it, responseUser?.registrationType)
        }
        return false
    }

    /**
     * Authenticate with a config token. Results are delivered through [onSuccess] / [onError].
     */
    fun authenticateByConfigToken(configToken: String, onSuccess: (AuthByConfigTokenResponse) -> Unit, onError: (String) -> Unit) {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            authenticateByConfigTokenFlow(configToken, onSuccess, onError)
        }
    }

    /**
     * Authenticate with a Google Sign-In id token.
     */
    fun authenticateWithGoogle(idToken: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            authenticateWithGoogleFlow(idToken, onSuccess, onError)
        }
    }

    /**
     * Check if the subscription has expired and refresh if needed.
     */
    fun checkAndRefreshIfExpired(): Boolean {
        if (isSubscriptionExpired()) {
            _subscriptionChanged.value = true
            loadSubscriptionStatus()
            loadAllSubscriptions()
            return true
        }
        return false
    }

    /**
     * Drop the stored auth token while leaving the device ID intact.
     */
    fun clearUserAuthKeepDeviceId() {
        SecureAuthStore.clearTokenOnly()
        Asmo360ApiManager.clearAuth()
        _isLoggedIn.value = false
        _subscriptionState.value = SubscriptionState.Unknown
    }

    /**
     * Delete the account. When the backend blocks deletion because of an active paid
     * subscription, [onPaidSubscription] receives the block; when it is null,
     * [onError] is called instead.
     */
    fun deleteAccount(
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        confirmPaidSubscription: Boolean = false,
        onPaidSubscription: ((paidSubObj: Any?) -> Unit)? = null
    ) {
        val token = getAuthToken()
        // An empty token is treated like a missing one.
        if (token.isNullOrEmpty()) { onError("Not authenticated"); return }

        _isLoading.value = true
        _error.value = null

        scope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiService.deleteAccount(token, confirmPaidSubscription)
                }
                if (resp.success) {
                    // logout() runs before onSuccess, so the callback already sees the logged-out
                    // state.
                    logout()
                    _isLoading.value = false
                    onSuccess()
                } else {
                    _isLoading.value = false
                    onError(resp.message ?: "Failed to delete account")
                }
            } catch (e: PaidSubscriptionBlockException) {
                _isLoading.value = false
                if (onPaidSubscription != null) {
                    onPaidSubscription(e.block)
                } else {
                    onError(e.block.message ?: "active_paid_subscription")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Delete account error", e)
                _isLoading.value = false
                _error.value = e.message
                onError(e.message ?: "Failed to delete account")
            }
        }
    }

    fun destroy() {
        billingManager?.destroy()
        billingManager = null
    }

    /** Dismiss the "contact support" state. */
    fun dismissNeedsContactSupport() {
        _needsContactSupport.value = false
    }

    /** Dismiss the re-auth prompt */
    fun dismissNeedsReauth() {
        _needsReauth.value = false
    }

    /**
     * Return a valid auth token for payment, or null if none could be provisioned.
     *
     * Path: cached Bearer if non-blank → else auth/device.
     */
    suspend fun ensureAuthTokenForPayment(): String? {
        // 1. Cached Bearer already valid — use it
        val cached = getAuthToken()
        // A cached token is returned as is, without checking it against the backend.
        if (!cached.isNullOrBlank()) return cached

        // Refuse to mint a payment Bearer until the install has cleared the sign-in door.
        if (!MmkvManager.hasCompletedInitSetup()) {
            Log.w(TAG, "ensureAuthTokenForPayment refused: install has not passed the sign-in door yet")
            Asmo360AnalyticsApi.reportCritical("launch_auth", "no_signin", null, null, "refused")
            return null
        }

        // 2. Fresh auth/device mint
        val androidId = DeviceIds.getValidDeviceId(context) ?: run {
            Log.w(TAG, "ensureAuthTokenForPayment: no valid deviceId")
            return null
        }
        return try {
            val resp = ServiceAccountFallback.withServiceAccountFallback("paywall-auth") {
                ApiService.authDevice(androidId)
            }
            if (resp.success && !resp.token.isNullOrBlank()) {
                // Stores the new session and starts a full refresh before the token is returned.
                onAuthResponseReceived(resp)
                return resp.token
            }
            Log.w(TAG, "ensureAuthTokenForPayment: auth/device returned no token")
            null
        } catch (e: Exception) {
            Log.w(TAG, "ensureAuthTokenForPayment mint failed: ${e.message}")
            null
        }
    }

    /** Force refresh all subscription data and auto-update VPN configs */
    fun forceRefreshAll() {
        loadSubscriptionStatus()
        loadAllSubscriptions()

        // Auto-update VPN configs in background with timeout
        scope.launch(Dispatchers.IO) {
            try {
                // 60 second timeout
                withTimeout(60000L) {
                    AngConfigManager.updateConfigViaSubAll()
                }
                withContext(Dispatchers.Main) {
                    _subscriptionChanged.value = true
                }
            } catch (e: TimeoutCancellationException) {
                Log.e(TAG, "Auto-update VPN configs timed out after 60s")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to auto-update VPN configs", e)
            }
        }
    }

    /**
     * Returns the VPN configuration from the backend.
     */
    fun getVpnConfig(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val token = getAuthToken()
        if (token == null) {
            Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_no_token")
            onError("Not authenticated")
            return
        }

        scope.launch {
            getVpnConfigFlow(token, onSuccess, onError)
        }
    }

    /**
     * Handle auth errors (TOKEN_EXPIRED, TOKEN_REVOKED, ACCOUNT_MERGED, BANNED).
     * Returns true if the error was handled.
     */
    suspend fun handleAuthError(
        e: HttpException,
        retry: suspend () -> Unit
    ): Boolean {
        return handleAuthErrorCode(e, retry)
    }

    internal suspend fun handleAuthErrorCode(e: HttpException, retry: suspend () -> Unit): Boolean {
        // While limited, errors are reported as handled, so callers neither log out nor fall back.
        // retry is not invoked.
        if (LimitController.INSTANCE.isLimited) {
            Log.w(TAG, "Auth error ${e.errorCode} during limited — suppressing logout/re-auth")
            return true
        }
        when (e.errorCode) {
            "TOKEN_EXPIRED" -> {
                // retry runs only after a successful refresh. Otherwise device re-auth is
                // attempted, and the error still counts as handled.
                if (tryRefreshToken()) {
                    retry()
                } else {
                    reAuthenticateDevice()
                }
                return true
            }
            "TOKEN_REVOKED", "ACCOUNT_MERGED" -> {
                Log.w(TAG, "Auth-gate triggered: ${e.errorCode}")
                // logout() resets needsReauth to false, so the flag must be set after it.
                logout()
                _needsReauth.value = true
                return true
            }
            "BANNED" -> {
                Log.w(TAG, "Account banned (examplevpn); showing contact-support flow")
                _needsContactSupport.value = true
                return true
            }
            else -> return false
        }
    }

    /**
     * Acknowledge a verified purchase and switch the state to the verified plan.
     */
    internal suspend fun handleSuccessfulVerification(
        purchase: Purchase,
        response: VerifyPurchaseResponse,
        fallbackName: String
    ) {
        // The purchase is acknowledged before the state flips.
        billingManager?.acknowledgePurchase(purchase)
        _subscriptionState.value = SubscriptionState.Active(
            response.subscription?.plan?.name ?: fallbackName,
            response.subscription?.plan?.name,
            response.subscription?.subscriptionEndsAt,
            false,
            false
        )
        _subscriptionChanged.value = true
        try {
            // This config update runs on the calling coroutine with no timeout, unlike
            // forceRefreshAll().
            AngConfigManager.updateConfigViaSubAll()
            _subscriptionChanged.value = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update VPN config after purchase", e)
        }
    }

    /**
     * Check if user has any active subscription (mobile or web)
     */
    fun hasActiveSubscription(): Boolean {
        return _subscriptionState.value is SubscriptionState.Active
    }

    /**
     * Check if user has ANY active Google Play subscription
     */
    fun hasAnyGooglePlaySubscription(): Boolean {
        return _allSubscriptions.value.any { it.source == "google_play" && it.isActive }
    }

    /**
     * Check if user has an active Google Play subscription of a specific type
     */
    fun hasGooglePlaySubscription(subscriptionType: String): Boolean {
        return _allSubscriptions.value.any {
            it.source == "google_play" && it.type == subscriptionType && it.isActive
        }
    }

    /**
     * Initialize the BillingManager. No-op on builds without billing.
     */
    fun initBilling(
        onPurchaseComplete: (Purchase) -> Unit,
        onError: (String) -> Unit
    ) {
        if (!DistributionConfig.hasBilling) return
        // Only the first call creates the BillingManager; callbacks passed later are ignored.
        if (billingManager == null) {
            billingManager = BillingManager(context, onPurchaseComplete, onError).also {
                it.initialize()
            }
        }
    }

    /**
     * Check if the current subscription has expired based on the expires_at field
     */
    fun isSubscriptionExpired(): Boolean {
        val currentSubscription = _subscriptionState.value
        if (currentSubscription !is SubscriptionState.Active) return false

        val expiresAt = currentSubscription.expiresAt ?: return false

        return try {
            // New formatter objects are made on each call because SimpleDateFormat keeps parse
            // state. The millisecond form is tried first.
            val dateFormats = listOf(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            ).onEach {
                // 'Z' is a quoted literal, so UTC must be set explicitly or the device time zone
                // would be applied.
                it.timeZone = TimeZone.getTimeZone("UTC")
            }

            var expiryDate: Date? = null
            for (format in dateFormats) {
                try {
                    expiryDate = format.parse(expiresAt)
                    if (expiryDate != null) break
                } catch (_: Exception) {
                    // Try next format
                }
            }

            // A timestamp matching neither pattern, such as one with a numeric offset, counts as
            // not expired.
            if (expiryDate == null) {
                Log.e(TAG, "Failed to parse expiry date with any format: $expiresAt")
                return false
            }

            // Compared against the device clock; an expiry in the past means expired.
            Date().after(expiryDate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse expiry date: $expiresAt", e)
            false
        }
    }

    /**
     * Link a Google account to the current account.
     * Pass the Google idToken from a Sign-In flow.
     */
    fun linkAccount(googleIdToken: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val token = getAuthToken()
        if (token == null) {
            onError("Not authenticated")
            return
        }

        _isLoading.value = true
        _error.value = null

        scope.launch {
            linkAccountSuspend(token, googleIdToken, this@SubscriptionManager, onSuccess, onError)
        }
    }

    /**
     * Load all subscriptions from all linked accounts
     */
    fun loadAllSubscriptions() {
        val token = getAuthToken() ?: return

        scope.launch {
            loadAllSubscriptionsSuspend(token, this@SubscriptionManager)
        }
    }

    /**
     * Load subscription status from the API (authenticated) and persist it.
     */
    fun loadSubscriptionStatus() {
        val token = getAuthToken()
        if (token == null) {
            Log.w(TAG, "loadSubscriptionStatus: NO AUTH TOKEN — skipping")
            return
        }

        // Only show loading spinner on initial load (Unknown state), not background refreshes
        if (_subscriptionState.value is SubscriptionState.Unknown) {
            _isLoading.value = true
        }

        scope.launch {
            try {
                val response = ServiceAccountFallback.withServiceAccountFallback("loadSubscriptionStatus") {
                    ApiService.getDetailedStatus(token)
                }
                // The previous values are captured before the state is replaced, so the change
                // check below can compare them.
                val previous = _subscriptionState.value as? SubscriptionState.Active
                val previousType = previous?.subscriptionType
                val previousName = previous?.subscriptionName
                val displayName = response.subscriptionDisplayName
                MmkvManager.encodeSubscriptionStatus(response)
                _subscriptionState.value = SubscriptionState.Active(
                    response.type,
                    displayName,
                    response.expiresAt,
                    response.hasLimits,
                    response.isLimitExhausted
                )
                // The MMKV flag is brought back in line with the server's answer; it can differ
                // after an optimistic patch.
                val cachedExhausted = MmkvManager.isLimitExhaustedCached()
                if (response.isLimitExhausted != cachedExhausted) {
                    Log.w(TAG, "Reconciling MMKV limit cache: $cachedExhausted -> ${response.isLimitExhausted}")
                    MmkvManager.encodeLimitExhausted(response.isLimitExhausted)
                }
                // The first load (no previous Active state) does not raise subscriptionChanged.
                if (previousType != null && (previousType != response.type || previousName != displayName)) {
                    _subscriptionChanged.value = true
                }
                prefs.edit().apply {
                    putString(KEY_SUBSCRIPTION_STATUS, response.type)
                    putString(KEY_SUBSCRIPTION_EXPIRES, response.expiresAt)
                    putString(KEY_SUBSCRIPTION_NAME, displayName)
                    putBoolean(KEY_SUBSCRIPTION_HAS_LIMITS, response.hasLimits)
                    putBoolean(KEY_HIDE_FREE, response.hideFree)
                    apply()
                }
            } catch (e: HttpException) {
                Log.e(TAG, "Failed to load subscription status: HTTP ${e.code} code=${e.errorCode}")
                // Retry re-enters loadSubscriptionStatus(), which launches a fresh coroutine.
                val handled = handleAuthErrorCode(e) { loadSubscriptionStatus() }
                if (!handled) {
                    // An unhandled 401 leads to device re-auth. Any other status falls back to the
                    // older status endpoint.
                    if (e.code == 401) {
                        Log.w(TAG, "401 without recoverable code (likely TOKEN_INVALID/SESSION_ENDED) — re-device-auth")
                        reAuthenticateDevice()
                    } else {
                        _error.value = e.message
                        loadSubscriptionStatusFallback()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load subscription status: ${e.message}", e)
                _error.value = e.message
                loadSubscriptionStatusFallback()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Log out: wipe user-scoped data and auth, reset flows, and unregister the push
     * token in the background when both tokens are available.
     */
    fun logout() {
        VpnEntriesStore.INSTANCE.clear()
        DirectFailed.INSTANCE.reset()
        NetChangeRoute.reset()
        // Both values are read before the wipe and SecureAuthStore.clear() run, since the
        // unregister call needs the session being ended.
        val tokenForRevoke = SecureAuthStore.getToken()
        val fcmForUnregister = PushNotificationManager.savedFcmToken(context)
        wipeUserScopedDataForAccountSwitch()
        SecureAuthStore.clear()
        SecureAuthStore.setLoggedOut(true)
        Asmo360ApiManager.clearAuth()
        _isLoggedIn.value = false
        _needsReauth.value = false
        _needsContactSupport.value = false
        _subscriptionState.value = SubscriptionState.Unknown
        // The push token is unregistered only when both the auth token and the FCM token were
        // available.
        if (!tokenForRevoke.isNullOrBlank() && !fcmForUnregister.isNullOrBlank()) {
            scope.launch {
                PushNotificationManager.unregisterTokenWith(context, tokenForRevoke, fcmForUnregister)
            }
        }
    }

    private suspend fun tryRefreshToken(): Boolean {
        val token = SecureAuthStore.getToken() ?: return false
        return try {
            val response = ApiService.refreshToken(token)
            val newToken = response.token
            if (!newToken.isNullOrBlank()) {
                updateAuthToken(newToken)
                true
            } else {
                Log.w(TAG, "Refresh response missing token")
                false
            }
        } catch (e: HttpException) {
            Log.w(TAG, "Token refresh failed: HTTP ${e.code} code=${e.errorCode}")
            // Only these two codes end the session; other refresh failures just return false.
            if (e.errorCode == "TOKEN_REVOKED" || e.errorCode == "ACCOUNT_MERGED") {
                if (!LimitController.INSTANCE.isLimited) {
                    logout()
                    _needsReauth.value = true
                }
            }
            false
        } catch (e: Exception) {
            Log.w(TAG, "Token refresh failed: ${e.message}")
            false
        }
    }

    suspend fun refreshAuthToken(): Boolean = tryRefreshToken()

    internal fun updateSubscriptionState(response: AuthResponse) {
        // Expiry prefers the trial end, then the subscription end, then the web subscription end.
        val expiresAt = response.subscription?.trialEndsAt
            ?: response.subscription?.subscriptionEndsAt
            ?: response.webSubscription?.endsAt

        val baseRowName = response.subscription?.plan?.name
            ?: response.webSubscription?.type

        val status = response.subscription?.plan?.name ?: "unknown"
        // Only a plan named "free" (any case) has limits. A missing plan becomes "unknown" with no
        // limits.
        val hasLimits = status.equals("free", ignoreCase = true)

        _subscriptionState.value = SubscriptionState.Active(
            status,
            baseRowName,
            expiresAt,
            hasLimits
        )

        // Save to prefs
        prefs.edit().apply {
            putString(KEY_SUBSCRIPTION_STATUS, status)
            putString(KEY_SUBSCRIPTION_NAME, baseRowName)
            putBoolean(KEY_SUBSCRIPTION_HAS_LIMITS, hasLimits)
            apply()
        }
    }

    private suspend fun loadSubscriptionStatusFallback() {
        // Already have confirmed Active state? Don't overwrite with fallback
        val currentState = _subscriptionState.value
        // The fallback only fills an Unknown state and never overwrites an Active one.
        if (currentState is SubscriptionState.Active) {
            return
        }

        val token = getAuthToken() ?: return
        try {
            val response = ApiService.getSubscriptionStatus(token)
            val status = response.status ?: "unknown"
            // A fallback state always reports hasLimits = true.
            _subscriptionState.value = SubscriptionState.Active(
                status,
                response.mobileSubscription?.plan?.name,
                response.expiresAt,
                true
            )
        } catch (e: HttpException) {
            Log.e(TAG, "Fallback status failed: HTTP ${e.code} code=${e.errorCode}")

            // Handled auth errors stop here; only an unhandled 401 reaches device re-auth.
            if (handleAuthErrorCode(e) { loadSubscriptionStatusFallback() }) return

            if (e.code == 401) {
                reAuthenticateDevice()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fallback status also failed", e)
        }
    }

    /**
     * Optimistically flip the persisted and in-memory subscription state to "limit reached".
     * When [refreshServer] is true, also schedules a server refresh.
     */
    fun markLimitReachedOptimistic(
        limit: Int? = null,
        refreshServer: Boolean = true
    ) {
        // The persisted status is patched even when the in-memory state is not Active.
        MmkvManager.patchLimitReachedInPersistedStatus(limit)
        val current = _subscriptionState.value
        if (current is SubscriptionState.Active) {
            _subscriptionState.value = current.copy(
                hasLimits = true,
                isLimitExhausted = true
            )
        }
        // forceRefreshAll() launches its own work, so this catch sees only exceptions thrown
        // before that launch.
        if (refreshServer) {
            scope.launch {
                try {
                    forceRefreshAll()
                } catch (e: Exception) {
                    Log.w(TAG, "markLimitReachedOptimistic: server refresh failed (patch persists): ${e.message}")
                }
            }
        }
    }

    fun markUpgradeOptimistic() {
        // Instant local flip before the network round-trip.
        MmkvManager.patchUpgradeInPersistedStatus()
        val current = _subscriptionState.value
        if (current is SubscriptionState.Active) {
            _subscriptionState.value = current.copy(
                hasLimits = false,
                isLimitExhausted = false
            )
        }
        // Background refresh so our cached state converges with the server.
        scope.launch {
            try {
                forceRefreshAll()
            } catch (e: Exception) {
                Log.w(TAG, "markUpgradeOptimistic: server refresh failed (patch persists): ${e.message}")
            }
        }
    }

    fun markLimitResetOptimistic() {
        MmkvManager.patchLimitResetInPersistedStatus()
        val current = _subscriptionState.value
        if (current is SubscriptionState.Active) {
            // Only an exhausted state is rewritten; the pulse still fires either way.
            if (current.isLimitExhausted) {
                _subscriptionState.value = current.copy(
                    isLimitExhausted = false
                )
            }
        }
        // The pulse is emitted whether or not the state changed.
        scope.launch { _limitResetPulse.emit(System.currentTimeMillis()) }
    }

    fun markNeedsContactSupport() {
        _needsContactSupport.value = true
    }

    fun markNeedsReauth() {
        if (LimitController.INSTANCE.isLimited) {
            Log.w(TAG, "markNeedsReauth suppressed: limited active")
            return
        }
        // Same order as above: logout() first, because it clears needsReauth.
        logout()
        _needsReauth.value = true
    }

    fun mergeAccounts(keepUserId: Int, mergeUserId: Int, onSuccess: (MergeAccountResponse) -> Unit, onError: (String) -> Unit) {
        val token = getAuthToken()
        if (token == null) {
            onError("Not authenticated")
            return
        }

        _isLoading.value = true
        _error.value = null

        scope.launch {
            mergeAccountsFlow(token, mergeUserId, keepUserId, onSuccess, onError)
        }
    }

    /**
     * Optimistic limit reset on receipt of a limit-reset push.
     */
    fun notifyLimitResetFromPush() {
        markLimitResetOptimistic()
    }

    /** Restore the logged-in state and cached subscription without a backend call. */
    fun restoreCachedSession() {
        Log.w(TAG, "Restore cached session — _isLoggedIn = true, no backend call")
        // Clearing the logged-out flag lets init restore this session on the next launch.
        SecureAuthStore.setLoggedOut(false)
        _isLoggedIn.value = true
        _needsReauth.value = false
        _needsContactSupport.value = false
        val cachedStatus = prefs.getString(KEY_SUBSCRIPTION_STATUS, null)
        // With no cached status, the subscription state stays as it was.
        if (cachedStatus != null) {
            _subscriptionState.value = SubscriptionState.Active(
                cachedStatus,
                prefs.getString(KEY_SUBSCRIPTION_NAME, null),
                prefs.getString(KEY_SUBSCRIPTION_EXPIRES, null),
                prefs.getBoolean(KEY_SUBSCRIPTION_HAS_LIMITS, cachedStatus.equals("free", ignoreCase = true)),
                MmkvManager.isLimitExhaustedCached()
            )
        }
    }

    suspend fun restorePurchases(): Boolean {
        if (!DistributionConfig.hasBilling) return false
        val billing = billingManager
        if (billing == null) {
            Log.e(TAG, "BillingManager not initialized")
            return false
        }
        val token = getAuthToken()
        if (token == null) {
            Log.e(TAG, "Not authenticated - cannot restore purchases")
            return false
        }
        // Restore runs on the IO dispatcher; the checks above return false without calling the
        // backend.
        return withContext(Dispatchers.IO) {
            restorePurchasesFlow(billing, token)
        }
    }

    internal fun setError(message: String?) { _error.value = message }
    internal fun setLoading(loading: Boolean) { _isLoading.value = loading }
    internal fun setAllSubscriptions(list: List<SubscriptionItem>) { _allSubscriptions.value = list }

    fun shouldHideFree(): Boolean = prefs.getBoolean(KEY_HIDE_FREE, false)

    private fun startPaymentActivationPolling(continuing: Boolean) {
        // Only one poller may run; a new session or a resume replaces the running job.
        activationPollJob?.cancel()
        prefs.edit().putLong(KEY_PAYMENT_STARTED_AT, System.currentTimeMillis()).apply()
        // Fresh session (not resuming): clear any leftover baseline.
        if (!continuing) {
            prefs.edit().remove(KEY_PAYMENT_BASELINE).apply()
        }
        _paymentVerifying.value = true
        activationPollJob = scope.launch {
            val startedAt = prefs.getLong(KEY_PAYMENT_STARTED_AT, System.currentTimeMillis())
            var attempt = 0
            // The window is measured from the start time stamped just above. Every call re-stamps
            // it, including a resume, so each call gets a full 10 minutes from that moment.
            while (System.currentTimeMillis() - startedAt < PAYMENT_POLL_WINDOW_MS) {
                // 2s, 4s, 8s, 16s, then 30s between polls
                delay(minOf(30_000L, 2_000L shl minOf(attempt, 4)))
                loadSubscriptionStatus()
                // loadSubscriptionStatus writes the state asynchronously; yield so it can land first.
                kotlinx.coroutines.yield()
                val state = _subscriptionState.value
                // true ends the loop. false logs a failed-payment event but keeps polling, so a
                // later poll can still succeed. null means undecided; the loop waits for the next
                // poll.
                when (checkPaymentActivated(state)) {
                    true -> return@launch
                    false -> emitPaymentFailedAnalytics(state)
                    null -> Unit
                }
                attempt++
            }
            // Reached only when the window ran out and no poll returned true.
            emitPaymentWebhookTimeoutAnalytics()
        }
    }

    /** True once the polled state moved off the pre-payment baseline; null while undecided. */
    private fun checkPaymentActivated(state: SubscriptionState): Boolean? {
        val s = state as? SubscriptionState.Active ?: return null
        val current = "${s.subscriptionType}|${s.expiresAt}|${s.hasLimits}"
        val baseline = prefs.getString(KEY_PAYMENT_BASELINE, null)
            ?: run { prefs.edit().putString(KEY_PAYMENT_BASELINE, current).apply(); return null }
        if (baseline == current || s.subscriptionType == "none" || s.isLimitExhausted) return null
        prefs.edit().remove(KEY_PAYMENT_STARTED_AT).remove(KEY_PAYMENT_BASELINE).apply()
        _paymentVerifying.value = false
        return true
    }

    private fun emitPaymentFailedAnalytics(state: SubscriptionState) =
        Asmo360AnalyticsApi.reportCritical("payment_activation", "failed", state.toString())

    private fun emitPaymentWebhookTimeoutAnalytics() {
        _paymentVerifying.value = false
        Asmo360AnalyticsApi.reportCritical("payment_activation", "webhook_timeout")
    }

    /** Start a fresh payment activation polling session. */
    fun startPaymentActivationPolling() {
        startPaymentActivationPolling(false)
    }

    /** Re-arm the polling loop if the user may have just returned from paying. */
    fun resumePaymentPollingIfPending() {
        val startedAt = prefs.getLong(KEY_PAYMENT_STARTED_AT, 0L)
        // 0 means no payment is pending (or the pending one was dropped).
        if (startedAt == 0L) return
        // Drop a pending payment that is older than the maximum age.
        if (System.currentTimeMillis() - startedAt > PAYMENT_PENDING_MAX_AGE_MS) {
            prefs.edit().remove(KEY_PAYMENT_STARTED_AT).apply()
            return
        }
        // A poller that is still running is left alone rather than restarted.
        if (activationPollJob?.isActive == true) return
        // Resume the prior session's loop — preserves the baseline.
        startPaymentActivationPolling(continuing = true)
    }

    /**
     * Start a free trial of the given duration (in days) for the authenticated user.
     * Failure surfaces via [onError].
     */
    fun startTrial(days: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val token = getAuthToken()
        if (token == null) { onError("Not authenticated"); return }
        _isLoading.value = true
        scope.launch {
            startTrialFlow(token, days, onSuccess, onError)
        }
    }

    fun syncPurchasesOnStartup() {
        if (!DistributionConfig.hasBilling) return
        // With no billing manager or no token, the startup sync is skipped silently.
        val billing = billingManager ?: return
        val token = getAuthToken() ?: return
        scope.launch {
            syncPurchasesOnStartupFlow(billing, token)
        }
    }

    /**
     * Verify a purchase with the backend
     */
    fun verifyPurchase(purchase: Purchase, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val token = getAuthToken()
        if (token == null) {
            onError("Not authenticated")
            return
        }

        _isLoading.value = true

        scope.launch {
            SubscriptionManagerVerifyPurchase(purchase, token, this@SubscriptionManager, onSuccess, onError)()
        }
    }

    // ==================== Companion / Singleton ====================

    companion object {
        private const val TAG = "SubscriptionManager"
        private const val PREFS_NAME = "subscription_prefs"

        /** Pre-payment status baseline used by the activation poller. */
        private const val KEY_PAYMENT_BASELINE = "payment_status_baseline"

        /** Wall-clock time when payment polling was started. */
        private const val KEY_PAYMENT_STARTED_AT = "payment_started_at"
        private const val KEY_IS_DEVICE_ACCOUNT = "is_device_account"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_SUBSCRIPTION_STATUS = "subscription_status"
        private const val KEY_SUBSCRIPTION_NAME = "subscription_name"
        private const val KEY_SUBSCRIPTION_EXPIRES = "subscription_expires"
        private const val KEY_SUBSCRIPTION_HAS_LIMITS = "subscription_has_limits"
        private const val KEY_REGISTRATION_TYPE = "registration_type"
        private const val KEY_HIDE_FREE = "hide_free"

        /** Poll window for payment activation. */
        private const val PAYMENT_POLL_WINDOW_MS = 10 * 60 * 1000L

        /** Hard ceiling on resuming payment polling after a kill. */
        private const val PAYMENT_PENDING_MAX_AGE_MS = 60 * 60 * 1000L

        @Volatile
        private var instance: SubscriptionManager? = null

        fun getInstance(context: Context): SubscriptionManager {
            // Double-checked locking on the volatile field, so only one instance is built. The
            // application context is kept, so an Activity passed in is not held.
            return instance ?: synchronized(this) {
                instance ?: SubscriptionManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Get instance without context (only works after first init with context)
         */
        fun getInstanceOrNull(): SubscriptionManager? = instance
    }

    init {
        // This init block comes after every property declaration on purpose. Kotlin runs
        // initializers in source order, so prefs and the StateFlows are already set here. The auth
        // store must be ready before getAuthToken() is read.
        SecureAuthStore.ensureInitialized(context)
        // Restore login state from the stored token
        val hasToken = !getAuthToken().isNullOrEmpty()
        val isLoggedOut = SecureAuthStore.isLoggedOut()
        // A stored token alone does not restore a session. The logged-out flag set by logout()
        // wins.
        _isLoggedIn.value = hasToken && !isLoggedOut

        if (_isLoggedIn.value) {
            val cachedStatus = prefs.getString(KEY_SUBSCRIPTION_STATUS, null)
            if (cachedStatus != null) {
                _subscriptionState.value = SubscriptionState.Active(
                    cachedStatus,
                    prefs.getString(KEY_SUBSCRIPTION_NAME, null),
                    prefs.getString(KEY_SUBSCRIPTION_EXPIRES, null),
                    prefs.getBoolean(KEY_SUBSCRIPTION_HAS_LIMITS, cachedStatus.equals("free", ignoreCase = true)),
                    MmkvManager.isLimitExhaustedCached()
                )
            }

            loadSubscriptionStatus()
            loadAllSubscriptions()
        }
    }
}
