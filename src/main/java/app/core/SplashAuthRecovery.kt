package app.core

import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.recoverAuth(activity: SplashActivity, token: String) {
    try {
        ApiService.getSubscriptionStatus(token)
        // Post-auth tasks run in a child coroutine, so onReady is not held up by them.
        launch { activity.runPostAuthTasks() }
        activity.onReady()
    } catch (e: HttpException) {
        when (e.errorCode) {
            "BANNED" -> {
                Log.w("SplashActivity", "Account banned — navigating to main, contact dialog will follow")
                SubscriptionManager.getInstance(activity.applicationContext).markNeedsContactSupport()
                activity.onReady()
            }
            "TOKEN_EXPIRED" -> {
                val sm = SubscriptionManager.getInstance(activity.applicationContext)
                // A failed refresh falls through to full re-auth instead of onReady.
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
                SubscriptionManager.getInstance(activity.applicationContext).markNeedsReauth()
                activity.onReady()
            }
            else -> {
                Log.w("SplashActivity", "Auth token invalid (code=${e.errorCode}), re-authenticating")
                activity.checkInternetThenAuth()
            }
        }
    } catch (e: Exception) {
        Log.w("SplashActivity", "Auth token invalid, re-authenticating: ${e.message}")
        activity.checkInternetThenAuth()
    }
}
