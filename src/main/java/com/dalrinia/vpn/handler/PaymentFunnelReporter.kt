/*
 * Sends payment funnel steps to the backend without blocking the caller. The public entry point
 * passes a fixed stage name to report, which launches a coroutine on a shared IO scope. That
 * coroutine gets an auth token from SubscriptionManager, builds one timestamped event and posts it
 * through ServiceAccountFallback. Exceptions are only logged and never reach the caller.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.PaymentFunnelEvent
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.SubscriptionManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Fire-and-forget отчёт о шагах воронки оплаты (только с устройства). */
object PaymentFunnelReporter {

    private const val TAG = "PaymentFunnel"

    private const val STAGE_CABINET_TAPPED = "cabinet_tapped"

    private const val SURFACE_APP = "app"

    private const val PLATFORM_ANDROID = "android"

    /**
     * SupervisorJob keeps one failed report from cancelling the shared scope, so later reports
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun reportCabinetTapped(context: Context) {
        report(context, STAGE_CABINET_TAPPED)
    }

    private fun report(
        context: Context,
        stage: String,
    ) {
        // Only the application context goes into the coroutine, so a passed Activity is not held
        // alive after this call returns.
        val appContext = context.applicationContext
        scope.launch {
            try {
                val token = SubscriptionManager.getInstance(appContext).ensureAuthTokenForPayment()
                // Without a token the event is dropped, not queued or retried.
                if (token.isNullOrBlank()) {
                    Log.w(TAG, "$stage not reported: no auth token")
                    return@launch
                }
                val event =
                    PaymentFunnelEvent(
                        stage = stage,
                        ts = nowIso(),
                        platform = PLATFORM_ANDROID,
                        surface = SURFACE_APP,
                    )
                ServiceAccountFallback.withServiceAccountFallback("payment-funnel") {
                    ApiService.postPaymentFunnelEvents(
                        token = token,
                        events = listOf(event),
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "$stage not reported: ${e.message}")
            }
        }
    }

    internal fun nowIso(): String {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and reports may
        // run at the same time on IO threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }
}
