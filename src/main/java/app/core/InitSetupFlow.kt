package app.core

import android.util.Log
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.PushNotificationManager
import com.dalrinia.vpn.ui.InitSetupActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity
import kotlinx.coroutines.delay

/**
 * Run init setup step (suspend wrapper). Callees:
 * - InitSetupActivity.runInitSetup(activity)
 */
suspend fun runInitSetupStep(activity: InitSetupActivity) =
    activity.runInitSetup()

/**
 * Push notifications setup (non-fatal). Callees:
 * - PushNotificationManager.initialize(context)
 */
suspend fun initPushNotifications(context: android.content.Context) {
    // Failures are ignored silently; retryPushRegistration logs them instead.
    try {
        PushNotificationManager.initialize(context)
    } catch (_: Exception) {
    }
}

/**
 * Push registration after init auth (non-fatal). Callees:
 * - PushNotificationManager.retryRegistrationIfPending(context.applicationContext)
 */
suspend fun retryPushRegistration(context: android.content.Context) {
    try {
        PushNotificationManager.retryRegistrationIfPending(context.applicationContext)
    } catch (e: Exception) {
        Log.w(
            "InitSetupActivity",
            "retryRegistrationIfPending after init auth failed (non-fatal): ${e.message}",
        )
    }
}

/**
 * Run restricted flow step. Callees:
 * - activity.runRestrictedFlow()
 */
suspend fun runRestrictedStep(activity: InitSetupActivity) =
    activity.runRestrictedFlow()

/**
 * Telemetry: init_handoff success. Callees:
 * - Asmo360AnalyticsApi.sendTransitionEvent(context.applicationContext, "success", "init_handoff")
 */
suspend fun sendSuccessTransition(context: android.content.Context) {
    // Not wrapped in try, unlike the push steps: a failure here reaches the caller.
    Asmo360AnalyticsApi.sendTransitionEvent(
        context.applicationContext,
        "success",
        "init_handoff",
    )
}

/**
 * Telemetry: init_handoff no_personal. Callees:
 * - Asmo360AnalyticsApi.sendTransitionEvent(context.applicationContext, "no_personal", "init_handoff")
 */
suspend fun sendNoPersonalTransition(context: android.content.Context) {
    // Same event name as the success path; only the outcome label differs.
    Asmo360AnalyticsApi.sendTransitionEvent(
        context.applicationContext,
        "no_personal",
        "init_handoff",
    )
}

/**
 * Delayed handoff to SimpleConnect after init. Callees:
 * - RestrictedAreaInit.reset()
 */
suspend fun showSimpleConnectAfterDelay(activity: android.app.Activity) {
    // Cancelling the coroutine during this 600 ms wait skips the reset and navigation.
    delay(600L)
    RestrictedAreaInit.reset()
    activity.startActivity(
        android.content.Intent(activity, SimpleConnectActivity::class.java),
    )
    // Finishing after startActivity drops this screen from the back stack, so Back does not return
    // to init setup.
    activity.finish()
}
