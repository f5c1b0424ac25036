package app.core

import com.dalrinia.vpn.ui.SplashActivity
import kotlinx.coroutines.launch

/**
 * Startup coroutine bodies run for [SplashActivity].
 */
object SplashStartupCoroutine {
    /** Sets up push in the background, then opens the connect screen: 500 ms after onReady (forceRefresh), else 1500 ms. */
    suspend fun verifySystemIntegrity(activity: SplashActivity, forceRefresh: Boolean = false) = kotlinx.coroutines.coroutineScope {
        launch { initPushNotifications(activity) }
        if (forceRefresh) launchConnectScreenAfter500ms(activity) else launchConnectScreenAfter1500ms(activity)
    }
}

internal suspend fun launchConnectScreenAfter1500ms(activity: SplashActivity) {
    kotlinx.coroutines.delay(1500L)
    SplashActivity.launchConnectScreen(activity)
}

internal suspend fun initPushNotifications(activity: SplashActivity) {
    try {
        com.dalrinia.vpn.handler.PushNotificationManager.initialize(activity)
    } catch (e: Exception) {
        // Push setup failures are only logged and never block startup.
        LogHelper.logPrefixed("Failed to initialize push notifications: ", e.message, "SplashActivity")
    }
}

internal suspend fun launchConnectScreenAfter500ms(activity: SplashActivity) {
    kotlinx.coroutines.delay(500L)
    SplashActivity.launchConnectScreen(activity)
}

/*
 * Runs auto-setup with an 8 second timeout. A device limit shows the limit
 * dialog; other failures go to the main screen if a token is stored, else to recovery.
 */
internal suspend fun autoSetupWithRetry(activity: SplashActivity) {
    try {
        // withTimeout throws a CancellationException subclass on expiry, so a timeout is handled
        // by the generic Exception branch below.
        kotlinx.coroutines.withTimeout(8000L) {
            (VpnSuspendTask(activity, null, 2) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?)(this)
        }
    } catch (e: com.dalrinia.vpn.subscription.DeviceLimitException) {
        AutoSetupState.running = false
        AutoSetupState.reset()
        android.util.Log.w("SplashActivity", "Device limit reached: ${e.current}/${e.limit}")
        // The dialog must be shown on the UI thread, so it is posted there rather than shown from
        // this coroutine.
        activity.runOnUiThread {
            com.dalrinia.vpn.ui.SplashActivity.showDeviceLimitDialog(activity, e.limit, e.current)
        }
    } catch (e: Exception) {
        AutoSetupState.running = false
        AutoSetupState.reset()
        if (e is kotlinx.coroutines.CancellationException && e !is kotlinx.coroutines.TimeoutCancellationException) throw e
        android.util.Log.e("SplashActivity", "Auto-setup failed after retries: ${e.message}", e)
        val store = com.dalrinia.vpn.subscription.SecureAuthStore
        // A stored token lets the user reach the main screen despite the failure; without one the
        // only route is recovery.
        if (store.getToken() != null) {
            android.util.Log.w("SplashActivity",
                "Auto-setup failed with token present — navigating to main; background refresh will retry")
            com.dalrinia.vpn.ui.SplashActivity.onReady(activity)
        } else {
            com.dalrinia.vpn.ui.SplashActivity.enterRecoveryMode(activity)
        }
    }
}
