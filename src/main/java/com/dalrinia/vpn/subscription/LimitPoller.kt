package com.dalrinia.vpn.subscription

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically refreshes the subscription status while started.
 *
 * Best-effort & non-fatal: a failed refresh is logged and retried after a full interval.
 */
object LimitPoller {
    private const val TAG = "LimitPoller"

    private const val FOREGROUND_INTERVAL_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    /** Starts the poll loop unless it is already running. */
    fun start(context: Context) {
        // Returns early while a loop is active; a cancelled or finished job allows a restart.
        if (job?.isActive == true) return
        // Keeps the application context so the long-running loop does not hold the caller's
        // context.
        val appCtx = context.applicationContext
        job = scope.launch {
            while (isActive) {
                try {
                    SubscriptionManager.getInstance(appCtx).loadSubscriptionStatus()
                } catch (t: Throwable) {
                    // Non-fatal: try again next tick.
                    Log.w(TAG, "tick failed: ${t.message}")
                }
                // The first refresh runs at once; each later one starts a minute after the
                // previous ends.
                delay(FOREGROUND_INTERVAL_MS)
            }
        }
    }

    /** While the session started at [sessionStart] runs, refreshes the status each interval. */
    suspend fun trackSession(context: Context, sessionStart: Long) {
        val appCtx = context.applicationContext
        while (currentCoroutineContext().isActive) {
            delay(FOREGROUND_INTERVAL_MS)
            try {
                SubscriptionManager.getInstance(appCtx).loadSubscriptionStatus()
            } catch (t: Throwable) {
                Log.w(TAG, "session $sessionStart tick failed: ${t.message}")
            }
        }
    }

    /** Stops polling. */
    fun stop() {
        job?.cancel()
        job = null
    }
}
