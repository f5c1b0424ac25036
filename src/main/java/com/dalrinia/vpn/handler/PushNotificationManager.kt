package com.dalrinia.vpn.handler

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.BrowserLauncher
import app.core.NotificationChecker
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.subscription.ApiService
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import com.dalrinia.vpn.subscription.registerDevice
import com.dalrinia.vpn.subscription.unregisterDevice
import com.dalrinia.vpn.subscription.updateDeviceLanguage

/**
 * Manages the FCM push notification lifecycle.
 *
 * Responsibilities:
 * - Getting FCM registration token from Firebase
 * - Registering/unregistering tokens with the server
 * - Handling notification permission flow (Android 13+)
 * - Storing token and registration state in SharedPreferences
 */
object PushNotificationManager {

    private const val TAG = "PushNotificationMgr"
    private const val PREF_FCM_TOKEN = "fcm_token"
    private const val PREF_TOKEN_REGISTERED = "fcm_token_registered"

    // Notification permission request code
    const val REQUEST_NOTIFICATION_PERMISSION = 1001

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones; work runs on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Force FCM token re-registration after login. Skips the "token already
     * registered" guard so the token is always sent to the server.
     */
    suspend fun forceRegisterAfterLogin(context: Context) {
        try {
            // getToken already turns Firebase failures into null.
            val token = getToken() ?: run {
                Log.w(TAG, "forceRegisterAfterLogin: FCM token unavailable")
                return
            }
            registerToken(context, token)
        } catch (e: Exception) {
            // Token registration failure must not crash the app
            Log.e(TAG, "forceRegisterAfterLogin failed (non-fatal): ${e.message}")
        }
    }

    /**
     * Get the current FCM registration token.
     */
    suspend fun getToken(): String? {
        return try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get FCM token: ${e.message}")
            null
        }
    }

    /**
     * Parse a deep link from FCM push notification data.
     *
     * Returns a DeepLink describing the action to take, or null.
     */
    fun handleDeepLink(deepLink: String?): DeepLink? {
        if (deepLink.isNullOrEmpty()) return null
        return try {
            // Extract ?promo=<id> query param from dalrinia:// deep links (sanitized)
            val rawPromoId = promoParam(if (deepLink.startsWith("dalrinia://")) deepLink.substringAfter('?', "") else "")
            val uri = if (deepLink.startsWith("dalrinia://")) deepLink.substringBefore('?', deepLink).trimEnd('/') else deepLink
            when (uri) {
                "dalrinia://home" -> DeepLink(DeepLinkTarget.HOME)
                "dalrinia://servers" -> DeepLink(DeepLinkTarget.SERVERS)
                "dalrinia://account" -> DeepLink(DeepLinkTarget.ACCOUNT)
                "dalrinia://subscription" -> DeepLink(DeepLinkTarget.SUBSCRIPTION, promoId = rawPromoId)
                "dalrinia://settings" -> DeepLink(DeepLinkTarget.SETTINGS)
                "dalrinia://settings/notifications" -> DeepLink(DeepLinkTarget.SETTINGS_NOTIFICATIONS)
                "dalrinia://settings/protocol" -> DeepLink(DeepLinkTarget.SETTINGS_PROTOCOL)
                "dalrinia://speedtest" -> DeepLink(DeepLinkTarget.SPEEDTEST)
                "dalrinia://update" -> DeepLink(DeepLinkTarget.UPDATE)
                "dalrinia://legal/privacy" -> DeepLink(DeepLinkTarget.PRIVACY_POLICY)
                "dalrinia://legal/terms" -> DeepLink(DeepLinkTarget.TERMS)
                else -> {
                    // Web links pass through unchanged, query included; any other scheme or
                    // unknown dalrinia path yields null.
                    if (deepLink.startsWith("http://") || deepLink.startsWith("https://")) {
                        DeepLink(DeepLinkTarget.WEB_URL, url = deepLink)
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse deep link: ${e.message}")
            null
        }
    }

    data class DeepLink(
        val target: DeepLinkTarget,
        val url: String? = null,
        val promoId: String? = null,  // optional ?promo=<id> value
    )

    /** Allowed destinations for push deep links. */
    enum class DeepLinkTarget {
        HOME,
        SERVERS,
        ACCOUNT,
        SUBSCRIPTION,
        SETTINGS,
        SETTINGS_NOTIFICATIONS,
        SETTINGS_PROTOCOL,
        SPEEDTEST,
        UPDATE,
        PRIVACY_POLICY,
        TERMS,
        WEB_URL,
    }

    /** Checks whether system notification permission is currently granted. */
    fun hasNotificationPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Initialize push notifications: get FCM token and register with server.
     * Should be called after successful authentication.
     */
    suspend fun initialize(context: Context) {
        try {
            val token = getToken()
            if (token == null) {
                Log.w(TAG, "FCM token not available")
                return
            }

            // Check if token changed since last registration
            val savedToken = getSavedFcmToken(context)
            val registered = isTokenRegistered(context)

            // On first run the saved token is null, so any fetched token differs and gets
            // registered. A changed token is re-sent even when the flag is still true.
            if (token != savedToken || !registered) {
                registerToken(context, token)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize push notifications: ${e.message}")
        }
    }

    /**
     * Marks the token as not registered so that the next initialization registers it again.
     */
    fun invalidateTokenRegistration(context: Context) {
        // Only the flag is cleared; the saved token stays so unregisterToken and updateLanguage
        // can still use it.
        saveTokenRegistered(context, false)
    }

    /**
     * Returns true if notifications are enabled for the app.
     */
    fun notificationsEnabled(context: Context): Boolean = NotificationChecker(context).isEnabled()

    /**
     * Hook to call when a fresh auth token is obtained — re-initializes push
     * registration in the background.
     */
    fun onAuthTokenAvailable() {
        // Registration runs only when processSource is "app"; other processes return at once.
        if (ApiService.processSource != "app") return
        // Any Throwable or null while reading the application skips the background launch.
        val ctx = try { AngApplication.application } catch (_: Throwable) { null } ?: return
        scope.launch {
            try {
                initialize(ctx)
            } catch (e: Exception) {
                Log.e(TAG, "onAuthTokenAvailable: initialize failed: ${e.message}")
            }
        }
    }

    // Extract the promo ID from a `promo=<id>` query segment, else null.
    internal fun promoParam(query: String): String? {
        // Only the first promo= segment counts. Everything after its first '=' is kept, so
        // "promo=a=b" fails the character check and "promo=" fails the length check; both give
        // null.
        return query.split('&').firstOrNull { it.startsWith("promo=") }?.substringAfter('=')
            // Accept 1–64 chars of letters, digits, '_' or '-' only
            ?.takeIf { it.length in 1..64 && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } }
    }

    /**
     * Register FCM token with the server.
     * Does nothing when the user is not authenticated.
     */
    suspend fun registerToken(context: Context, fcmToken: String) {
        try {
            val authToken = Asmo360ApiManager.getAuthToken()
            // Without an auth token nothing is sent and the stored flag and token are left as they
            // were.
            if (authToken.isNullOrEmpty()) return

            // Resolve app language: app locales first, then browserFirstLocale
            val appLang = AppCompatDelegate.getApplicationLocales().let {
                // The first app locale can be null even when the list is non-empty, hence the
                // second fallback.
                if (it.isEmpty) BrowserLauncher.browserFirstLocale().language
                else (it[0] ?: BrowserLauncher.browserFirstLocale()).language
            }.lowercase()

            // Any other language falls back to English; "pt" is sent as "en".
            val language = if (appLang in listOf("en", "ru", "hy", "de", "fr", "es", "it")) {
                appLang
            } else {
                "en"
            }

            ApiService.registerDevice(
                authToken = authToken,
                fcmToken = fcmToken,
                platform = "android_site",
                appVersion = "3.0.9",
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                osVersion = "Android ${Build.VERSION.RELEASE}",
                language = language,
                appId = "com.dalrinia.vpn.site",
                permissionGranted = notificationsEnabled(context),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register FCM token: ${e.message}")
            // Rethrown so callers see the failure; the flag is not set, so
            // retryRegistrationIfPending or initialize will try again.
            throw e
        }

        // Remember the token as registered.
        try {
            // Reached only after registerDevice returned without throwing. apply() writes in the
            // background.
            saveTokenRegistered(context, true)
            saveFcmToken(context, fcmToken)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register FCM token: ${e.message}")
            throw e
        }
    }

    /**
     * Unregister FCM token from the server.
     */
    suspend fun unregisterToken(context: Context) {
        try {
            val authToken = Asmo360ApiManager.getAuthToken()
            val fcmToken = getSavedFcmToken(context)
            // Both tokens are needed for the server call; if either is missing the flag is left
            // untouched.
            if (authToken.isNullOrEmpty() || fcmToken.isNullOrEmpty()) return

            ApiService.unregisterDevice(authToken, fcmToken)
        } catch (e: Exception) {
            // On failure the method returns before the flag is cleared, so the device is still
            // treated as registered.
            Log.w(TAG, "Failed to unregister FCM token: ${e.message}")
            return
        }

        try {
            saveTokenRegistered(context, false)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unregister FCM token: ${e.message}")
        }
    }

    /**
     * Unregister an FCM token using an explicitly given auth token and FCM token.
     */
    suspend fun unregisterTokenWith(context: Context, authToken: String, fcmToken: String) {
        // Failures are logged and ignored
        try {
            ApiService.unregisterDevice(authToken, fcmToken)
            // Cleared only if the server call did not throw.
            saveTokenRegistered(context, false)
        } catch (e: Exception) {
            Log.e(TAG, "unregisterTokenWith failed (non-fatal): ${e.message}")
        }
    }

    /**
     * Update device language on the server using the saved FCM token.
     */
    suspend fun updateLanguage(context: Context, language: String) {
        try {
            val authToken = Asmo360ApiManager.getAuthToken()
            val fcmToken = getSavedFcmToken(context)
            if (authToken.isNullOrEmpty() || fcmToken.isNullOrEmpty()) return

            ApiService.updateDeviceLanguage(authToken, fcmToken, language)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to update device language: ${e.message}")
        }
    }

    /**
     * Retry pending registration if previous attempts failed.
     */
    suspend fun retryRegistrationIfPending(context: Context) {
        try {
            val authToken = Asmo360ApiManager.getAuthToken()
            if (authToken.isNullOrEmpty()) return
            // A registered flag skips this even if the FCM token has since changed; initialize
            // covers that case.
            if (isTokenRegistered(context)) return

            // Not yet registered
            val newToken = getToken() ?: return
            registerToken(context, newToken)
        } catch (e: Exception) {
            // Failures are dropped; the next call tries again.
            e.message
        }
    }

    /**
     * Request POST_NOTIFICATIONS permission (Android 13+).
     * Returns true if permission is already granted or not needed.
     */
    fun requestNotificationPermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION
                )
                // False means the answer arrives later in the activity's permission result with
                // REQUEST_NOTIFICATION_PERMISSION.
                return false
            }
        }
        return true
    }

    // --- SharedPreferences helpers ---

    private fun getSavedFcmToken(context: Context): String? {
        // All helpers share the "push_prefs" file; the keys must stay in step with PREF_FCM_TOKEN
        // and PREF_TOKEN_REGISTERED.
        return context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
            .getString(PREF_FCM_TOKEN, null)
    }

    fun savedFcmToken(context: Context): String? = getSavedFcmToken(context)

    private fun isTokenRegistered(context: Context): Boolean {
        return context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
            .getBoolean(PREF_TOKEN_REGISTERED, false)
    }

    private fun saveFcmToken(context: Context, token: String?) {
        context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_FCM_TOKEN, token)
            .apply()
    }

    private fun saveTokenRegistered(context: Context, registered: Boolean) {
        context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_TOKEN_REGISTERED, registered)
            .apply()
    }
}
