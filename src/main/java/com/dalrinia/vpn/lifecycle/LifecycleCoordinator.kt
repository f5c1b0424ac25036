package com.dalrinia.vpn.lifecycle

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import app.core.SystemLocale
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.getLifecycleNext
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Glue between the lifecycle backend and the screen player.
 *
 *  - `onAppOpen`             — refresh cache + ask backend for next screen.
 *  - `onFirstConnectSuccess` — shows the first paywall after a successful connect.
 *  - `confirmAsmoWorks(message)` — shows a short confirmation toast.
 *  - `submitWinbackReason`   — sends the user's winback answer to the backend.
 */
object LifecycleCoordinator {

    private const val TAG = "LifecycleCoord"

    /**
     * SupervisorJob keeps one failed child from cancelling the others. The Main dispatcher means
     * lifecycle checks and activity starts run on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** In-flight guard so a re-connect inside the delay window doesn't
     *  spawn a second first-paywall launcher. Cleared in `finally`. */
    private val firstPaywallInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

    // =====================================================================
    // Public entry points
    // =====================================================================

    /**
     * Asks the backend for the next screen for [trigger] (`"first_connect"`
     * or `"app_open"`), sending the app's current language. Returns null
     * when the request fails.
     */
    private suspend fun fetchNext(accessToken: String, trigger: String): LifecycleNextResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val locales = AppCompatDelegate.getApplicationLocales()
                // The app's own locale override wins and the device locale is used only when none
                // is set. For example, pt-BR sends "pt".
                val locale = (if (locales.isEmpty) null else locales[0]) ?: SystemLocale.primary()
                // Locale.ROOT keeps the lowercasing from depending on the default locale's case
                // rules.
                val lang = locale.language.lowercase(Locale.ROOT)
                ServiceAccountFallback.withServiceAccountFallback("lifecycle-next:$trigger") {
                    ApiService.getLifecycleNext(trigger, lang, accessToken)
                }
            } catch (e: Exception) {
                Log.w(TAG, "lifecycle-next($trigger) failed: ${e.message}")
                null
            }
        }
    }

    private const val FIRST_PAYWALL_DELAY_MS = 5_000L

    private const val KEY_FIRST_PAYWALL_LOCAL = "lifecycle_first_paywall_shown_local"
    private const val KEY_FIRST_PAYWALL_SERVER_SYNCED = "lifecycle_first_paywall_server_synced"

    private fun firstPaywallAlreadyShownLocally(): Boolean =
        MmkvManager.decodeSettingsBool(KEY_FIRST_PAYWALL_LOCAL)

    fun onFirstConnectSuccess(
        activity: AppCompatActivity,
        isStillConnected: () -> Boolean = { tunnelFlagsUp() },
    ) {
        // Only one first-paywall launcher may run at a time. A second call while one is pending
        // returns at once, and the `finally` below releases the guard on every exit, including the
        // early returns and cancellation.
        if (!firstPaywallInFlight.compareAndSet(false, true)) return
        // A weak reference lets the activity be collected during the delay. A null `get()` then
        // just ends the coroutine.
        val weakActivity = WeakReference(activity)
        scope.launch {
            try {
                val token = SecureAuthStore.getToken()
                // The fetch runs before the delay, so network time adds to the 5 s wait. Without a
                // token nothing is fetched, but the delay and checks still run and nothing is
                // shown.
                val next = if (token == null) null else fetchNext(token, "first_connect")

                delay(FIRST_PAYWALL_DELAY_MS)

                // All three checks are taken after the delay, since the screen may have closed,
                // paused or disconnected during it.
                val activeHost = weakActivity.get() ?: return@launch
                if (!activeHost.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
                if (!isStillConnected()) return@launch

                if (next != null) presentNext(activeHost, next)
            } finally {
                firstPaywallInFlight.set(false)
            }
        }
    }

    /**
     * Open the [LifecycleScreenActivity] for the backend's next pick. No-op
     * when the backend returns no `screenId`.
     */
    private fun presentNext(activity: AppCompatActivity, response: LifecycleNextResponse) {
        val screenId = response.screenId
        // Both a null and a blank `screenId` mean there is nothing to show.
        if (screenId.isNullOrBlank()) return
        LifecycleScreenActivity.start(
            activity,
            screenId,
            response.params,
            ackKey = response.ackKey,
        )
    }

    /** True when either tunnel's was-running flag is set. */
    private fun tunnelFlagsUp(): Boolean =
        MmkvManager.decodeSettingsBool("tt_vpn_was_running") ||
            MmkvManager.decodeSettingsBool("vpn_was_running")

    /** Shows [message] as a short toast; blank messages are ignored. */
    fun confirmAsmoWorks(activity: AppCompatActivity, message: String) {
        if (message.isBlank()) return
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.w(TAG, "confirmAsmoWorks toast failed: ${e.message}")
        }
    }

    /** Reports to the backend that the screen identified by [ackKey] was shown. */
    fun notifyScreenShown(ackKey: String?) {
        if (ackKey.isNullOrBlank()) return
        // The token is read once on the calling thread. Without one, nothing is sent.
        val token = SecureAuthStore.getToken() ?: return
        scope.launch(Dispatchers.IO) {
            try {
                ServiceAccountFallback.withServiceAccountFallback("lifecycle-screen-shown") {
                    ApiService.postScreenShown(token, ackKey)
                }
            } catch (e: Exception) {
                Log.w(TAG, "screen-shown POST failed ($ackKey): ${e.message}")
            }
        }
    }

    /**
     * Reports the first paywall to the server when it was shown on this
     * device but not yet confirmed; the synced flag is cleared again if the
     * report fails so a later app-open retries it.
     */
    private fun syncFirstPaywallShownIfPending(token: String) {
        if (!firstPaywallAlreadyShownLocally()) return
        if (MmkvManager.decodeSettingsBool(KEY_FIRST_PAYWALL_SERVER_SYNCED)) return
        // The flag is set before the POST starts, so a second app-open during the request does not
        // send it again. The catch below clears it so a later app-open retries.
        MmkvManager.encodeSettings(KEY_FIRST_PAYWALL_SERVER_SYNCED, true)
        scope.launch(Dispatchers.IO) {
            try {
                ServiceAccountFallback.withServiceAccountFallback("first-paywall-shown") {
                    ApiService.postFirstPaywallShown(token)
                }
            } catch (e: Exception) {
                MmkvManager.encodeSettings(KEY_FIRST_PAYWALL_SERVER_SYNCED, false)
                Log.w(TAG, "first-paywall-shown deferred sync failed: ${e.message}")
            }
        }
    }

    /**
     * Debug entry point. Triggers `LifecycleRepository.refresh()` and reports
     * whether it succeeded via the supplied callback, on the main thread.
     */
    fun refreshScreensForDebug(onResult: (success: Boolean) -> Unit) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A null result from refresh counts as failure.
                LifecycleRepository.refresh() != null
            }
            // Runs on the main thread because the scope's dispatcher is Main.
            onResult(ok)
        }
    }

    /**
     * Call on every app foreground:
     *
     *  1. Reports a pending first-paywall acknowledgement.
     *  2. Refreshes the screens cache.
     *  3. Asks the backend whether this device is eligible for an
     *     app-open screen and shows it while the activity is resumed.
     */
    fun onAppOpen(activity: AppCompatActivity) {
        // Without a token, the pending sync, the cache refresh and the app-open fetch are all
        // skipped.
        val token = SecureAuthStore.getToken() ?: return
        syncFirstPaywallShownIfPending(token)
        refreshScreensAsync()
        val weakActivity = WeakReference(activity)
        scope.launch {
            val next = fetchNext(token, "app_open") ?: return@launch
            val activeHost = weakActivity.get() ?: return@launch
            // The app-open screen is shown only if the activity is still resumed when the response
            // arrives.
            if (!activeHost.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            presentNext(activeHost, next)
        }
    }

    fun refreshScreensAsync() {
        scope.launch(Dispatchers.IO) { LifecycleRepository.refresh() }
    }

    // =====================================================================
    // Winback
    // =====================================================================

    /** Sends the user's winback reason to the backend. */
    fun submitWinbackReason(reason: String) {
        val token = SecureAuthStore.getToken() ?: return
        scope.launch(Dispatchers.IO) {
            try {
                ServiceAccountFallback.withServiceAccountFallback("winback-response") {
                    ApiService.postWinbackResponse(token, reason)
                }
            } catch (e: Exception) {
                // A failed winback post is logged and not retried.
                Log.w(TAG, "winback post failed ($reason): ${e.message}")
            }
        }
    }
}
