package com.dalrinia.vpn.subscription

import android.util.Log
import app.core.bundledProxyCredential
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger

/**
 * ServiceAccountFallback
 *
 * Retry helper for API calls. The first attempt runs with
 * [ApiService.preferFastDirect] enabled. If it fails with a network-class
 * error and a proxy credential is available, the call is retried exactly
 * once with [ApiService.forceBundledProxy] enabled, i.e. through the bundled
 * TrustTunnel proxy.
 *
 * Nested-call handling:
 * - Each mode keeps a depth counter. Entering a mode increments its counter
 *   and turns the flag on; leaving decrements it and keeps the flag on only
 *   while the counter is still above zero.
 *
 * Usage: `ServiceAccountFallback.withServiceAccountFallback { api.call() }`
 */
object ServiceAccountFallback {

    private const val TAG = "ServiceAccountFallback"

    /**
     * Per-mode depth counters, so nested calls don't switch a mode off
     * while an outer call still needs it:
     *  - [fastDepth]    counts how many active frames want FAST direct
     *  - [bundledDepth] counts how many active frames want BUNDLED proxy
     */
    private val fastDepth = AtomicInteger(0)
    /**
     * Shared by all callers, including concurrent coroutines.
     */
    private val bundledDepth = AtomicInteger(0)

    @Synchronized
    private fun enterBundled() {
        bundledDepth.incrementAndGet()
        ApiService.forceBundledProxy = true
    }

    @Synchronized
    private fun enterFast() {
        fastDepth.incrementAndGet()
        ApiService.preferFastDirect = true
    }

    /** Decrement depth; the flag stays on only while other frames still hold this mode. */
    @Synchronized
    private fun leaveBundled() {
        val bn = bundledDepth.decrementAndGet()
        // Uses the count after decrementing. With two nested frames, the inner leave gives 1 and
        // keeps the flag on; the outer leave gives 0 and turns it off.
        ApiService.forceBundledProxy = bn > 0
    }

    @Synchronized
    private fun leaveFast() {
        val fn = fastDepth.decrementAndGet()
        ApiService.preferFastDirect = fn > 0
    }

    internal fun isNetworkError(e: Throwable): Boolean {
        return when (e) {
            is SocketTimeoutException -> true
            is ConnectException -> true
            is UnknownHostException -> true
            is IOException -> {
                // A missing message becomes an empty string, so an IOException without a message
                // is not treated as a network error. Lowercasing makes the match case-insensitive.
                val msg = e.message?.lowercase() ?: ""
                msg.contains("timeout") || msg.contains("connection refused")
                    || msg.contains("connection reset") || msg.contains("failed to connect")
                    || msg.contains("network is unreachable") || msg.contains("unable to resolve host")
            }
            else -> false
        }
    }

    /**
     * Run [block] with fast direct routing preferred. On a network-class
     * failure, and only if a proxy credential is available, [block] is run
     * once more through the bundled TrustTunnel proxy. Any other failure is
     * rethrown unchanged.
     */
    suspend fun <T> withServiceAccountFallback(
        label: String = "api-call",
        block: suspend () -> T
    ): T {
        // First attempt with fast direct routing preferred.
        enterFast()
        try {
            return block()
        } catch (e: Exception) {
            // Coroutine cancellation is not an IOException, so it is rethrown here and never
            // retried.
            if (!isNetworkError(e)) {
                // Only network failures are retried.
                throw e
            }
            if (bundledProxyCredential() == null) {
                // No proxy credential, so no second attempt.
                Log.w(TAG, "$label: first attempt failed (${e.message}) — no proxy credential, no retry")
                throw e
            }
            Log.w(TAG, "$label: first attempt failed (${e.message}) — retrying via bundled TrustTunnel proxy")
        } finally {
            // Runs before the retry, so this frame's fast flag is already off while the bundled
            // attempt runs; it stays on only if an outer or concurrent frame still holds it.
            leaveFast()
        }
        // Single retry through the bundled proxy.
        enterBundled()
        try {
            // Any failure here propagates; there is no further attempt.
            return block()
        } finally {
            leaveBundled()
        }
    }
}
