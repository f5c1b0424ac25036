package com.dalrinia.vpn.handler

import android.content.Context
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.NetworkPolicyStore
import com.dalrinia.vpn.subscription.SecureAuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.dalrinia.vpn.subscription.getLimitState
import com.dalrinia.vpn.subscription.getNetworkPolicy

/**
 * Periodically polls the limit state and reconciles it via [LimitController].
 *
 * Does nothing unless [LimitController.INSTANCE.isCapable].
 */
object LimitStatePoller {
    private const val TAG = "LimitStatePoller"
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the loop and pollNow
     * launches stay independent.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var job: Job? = null

    /** Idempotent — does nothing while a poll job is already active. */
    fun start(context: Context) {
        if (!LimitController.INSTANCE.isCapable() || job?.isActive == true) return
        // The long-running loop holds only the application context, not the caller's.
        val appCtx = context.applicationContext
        job = scope.launch {
            loop(appCtx)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Trigger an immediate poll instead of waiting for the next tick.
     * No-op unless [LimitController.INSTANCE.isCapable].
     */
    fun pollNow(context: Context) {
        if (!LimitController.INSTANCE.isCapable()) return
        val appCtx = context.applicationContext
        scope.launch { runCatching { pollOnce(appCtx) } }
    }

    private suspend fun loop(context: Context) {
        // Refresh the network policy first; a failure here is ignored.
        runCatching { ApiService.getNetworkPolicy() }
        var backoff = 0L
        while (scope.isActive && currentCoroutineContext().isActive) {
            val ok = runCatching { pollOnce(context) }.isSuccess
            if (ok) {
                backoff = 0L
            } else {
                // Exponential backoff on failure, capped at the policy maximum.
                backoff = if (backoff == 0L) NetworkPolicyStore.getPollActiveSeconds() else backoff * 2
                val max = NetworkPolicyStore.getBackoffMaxSeconds()
                if (backoff > max) backoff = max
            }
            // After failures with a poll interval of 30 and a maximum of 300, waits run 30, 60,
            // 120, 240, 300, 300; one success drops back to 30.
            val seconds = if (backoff > 0L) backoff else NetworkPolicyStore.getPollActiveSeconds()
            // delay is cancellable, so stop() ends the loop mid-wait.
            delay(seconds * 1000L)
        }
    }

    private suspend fun pollOnce(context: Context) {
        // A missing token returns normally, so it counts as success and never triggers backoff.
        val token = SecureAuthStore.getToken() ?: return
        val state = ApiService.getLimitState(token, true)
        LimitController.INSTANCE.reconcile(context, state)
    }
}
