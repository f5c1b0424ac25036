/*
 * Decides the splash sign-in path. launchAuthCheck runs recoverAuth on the IO dispatcher. A
 * successful status request starts push registration in a child coroutine and calls onReady. An
 * HttpException is sorted by its error code: some codes proceed with a flag set, an expired token
 * is refreshed, and the rest fall back to checkInternetThenAuth. launchFreshAuth goes straight to
 * autoSetupWithRetry.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.SplashActivity
import com.dalrinia.vpn.subscription.getSubscriptionStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Splash sign-in: check a stored token, or sign the device in afresh. */
object SplashAuthRecovery {
    /** Validates the stored [token] off the main thread, then navigates (or re-authenticates). */
    suspend fun launchAuthCheck(token: String, activity: SplashActivity) = withContext(Dispatchers.IO) { recoverAuth(activity, token) }

    /** Device auth, config and import (auto-setup), then the main screen. */
    suspend fun launchFreshAuth(activity: SplashActivity) = autoSetupWithRetry(activity)
}

/** Work after a valid stored token: push registration. */
private suspend fun SplashActivity.runPostAuthTasks() = initPushNotifications(this)

internal suspend fun CoroutineScope.recoverAuth(activity: SplashActivity, token: String) {
    try {
        ApiService.getSubscriptionStatus(token)
        // Launched as a child of the caller's scope, so push registration runs alongside onReady.
        // The enclosing withContext waits for it before returning.
        launch { activity.runPostAuthTasks() }
        activity.onReady()
    } catch (e: HttpException) {
        when (e.errorCode) {
            "BANNED" -> {
                // A banned account still reaches the main screen. The support flag is set before
                // onReady, so it is already in place when the main screen opens.
                Log.w("SplashActivity", "Account banned — navigating to main, contact dialog will follow")
                SubscriptionManager.getInstance(activity.applicationContext).markNeedsContactSupport()
                activity.onReady()
            }
            "TOKEN_EXPIRED" -> {
                val sm = SubscriptionManager.getInstance(activity.applicationContext)
                // The token is refreshed once. If that fails, the flow falls back to
                // checkInternetThenAuth, as unknown codes do.
                val refreshed = sm.refreshAuthToken()
                if (refreshed) {
                    activity.onReady()
                } else {
                    Log.w("SplashActivity", "Splash refresh failed — falling back to performAutoSetup")
                    activity.checkInternetThenAuth()
                }
            }
            "TOKEN_REVOKED", "ACCOUNT_MERGED" -> {
                Log.w("SplashActivity", "Auth gate (${e.errorCode}) — navigating to main, dialog will follow")
                // Revoked and merged accounts are handled the same way as a ban, except that the
                // re-auth flag is set instead.
                SubscriptionManager.getInstance(activity.applicationContext).markNeedsReauth()
                activity.onReady()
            }
            else -> {
                Log.w("SplashActivity", "Auth token invalid (code=${e.errorCode}), re-authenticating")
                activity.checkInternetThenAuth()
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the broad Exception catch below does not turn a cancelled
        // splash into re-authentication.
        throw e
    } catch (e: Exception) {
        // Any other failure also ends in checkInternetThenAuth, with only its message logged.
        Log.w("SplashActivity", "Auth token invalid, re-authenticating: ${e.message}")
        activity.checkInternetThenAuth()
    }
}
