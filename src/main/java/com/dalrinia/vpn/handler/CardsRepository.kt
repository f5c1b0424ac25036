/*
 * Fetches the cards response from the API, fills rail slots it omits from the cached copy, stores
 * it as JSON in settings storage and bumps a version counter for observers. refresh runs fetch on
 * the IO dispatcher. A failure while the cache still has no rails starts a retry chain on a
 * private scope, with at most three delayed attempts. Analytics reports cover first-rails loads,
 * the first success after a failure, every failure and cancellations. retryJob and lastFailed are
 * shared between caller coroutines and retry coroutines.
 */
package com.dalrinia.vpn.handler

import android.os.SystemClock
import android.util.Log
import app.core.LogHelper2
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.CardsResponse
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

object CardsRepository {
    private const val TAG = "CardsRepository"
    private const val CACHE_KEY = "cards_response_json"

    // Single long-lived scope so the retry Job survives the caller's cancellation.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the pending retry. scheduleRetry launches nothing while it is active, so only one
     * retry chain runs at a time.
     */
    @Volatile private var retryJob: Job? = null
    /**
     * Set by any non-cancellation failure and cleared by a success, so the next success is
     * reported even when rails were already cached.
     */
    @Volatile private var lastFailed = false
    // Retry(only when rails is missing): +5s/+10s/+20s after initial failure, give up after.
    internal val RETRY_DELAYS_MS = longArrayOf(5_000, 10_000, 20_000)

    // Bumped when a refresh rewrites the cache.
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    private val gson = Gson()

    // True if we have not successfully loaded rails yet.
    fun needsFirstRails(): Boolean = cached()?.rails == null

    /**
     * Attempt 0 indexes the delay table. A failure waits 5s before attempt 1, then 10s before
     * attempt 2, then 20s before attempt 3. A failure at attempt 3 stops the chain.
     */
    suspend fun refresh(): CardsResponse? = fetch(attempt = 0)

    /**
     * A missing key or any decode exception yields null, so callers treat a corrupt cache like an
     * empty one.
     */
    fun cached(): CardsResponse? {
        return try {
            val json = MmkvManager.decodeSettingsString(CACHE_KEY) ?: return null
            gson.fromJson(json, CardsResponse::class.java)
        } catch (e: Exception) {
            LogHelper2.log("decode cached cards failed: ", e.message, TAG)
            null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun fetch(attempt: Int): CardsResponse? = withContext(Dispatchers.IO) {
        // Captured before the network call, so the report labels the load first_rails or refresh
        // by the state at the start.
        val hadRails = cached()?.rails != null
        val startMs = SystemClock.elapsedRealtime()
        try {
            val auth = SecureAuthStore.getToken()
            var remote: CardsResponse? = ServiceAccountFallback.withServiceAccountFallback("cards") {
                ApiService.getCards(auth)
            }
            // Merging before caching keeps an omitted rail slot from erasing the stored one.
            remote = keepRailsWhenMissing(remote, cached())
            // A response with neither carousels nor rails leaves the cache and version untouched
            // but is still returned.
            if (remote?.carousels != null || remote?.rails != null) {
                try {
                    MmkvManager.encodeSettings(CACHE_KEY, gson.toJson(remote))
                } catch (e: Exception) {
                    Log.w(TAG, "cache cards failed: ${e.message}")
                }
                _version.value = _version.value + 1
            }
            // Report first-rails loads, and the first success after a failure.
            if (!hadRails || lastFailed) {
                report("ok", hadRails, remote, attempt, startMs)
            }
            lastFailed = false
            remote
        } catch (e: CancellationException) {
            report("cancelled", hadRails, null, attempt, startMs)
            // Rethrow so cancellation propagates.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "refresh cards failed: ${e.message}")
            lastFailed = true
            report(failureResult(e), hadRails, null, attempt, startMs)
            // Retry only while the cache still has no rails.
            if (cached()?.rails == null) scheduleRetry(attempt)
            null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun report(result: String, hadCache: Boolean, remote: CardsResponse?, attempt: Int, startMs: Long) {
        // Lists the non-empty rail slots, so configs1 non-empty and speed empty gives "configs1".
        // With no remote rails it gives "cached" if rails were cached before, else "none".
        val rails = remote?.rails?.let { r ->
            listOfNotNull(
                r.configs1?.takeIf { it.isNotEmpty() }?.let { "configs1" },
                r.configs2?.takeIf { it.isNotEmpty() }?.let { "configs2" },
                r.speed?.takeIf { it.isNotEmpty() }?.let { "speed" },
            ).joinToString("/").ifEmpty { "none" }
        } ?: if (hadCache) "cached" else "none"
        try {
            Asmo360AnalyticsApi.reportCritical(
                "cards_request_result",
                if (hadCache) "refresh" else "first_rails",
                result = result,
                extra = mapOf("rails" to rails, "retry" to attempt, "ms" to (SystemClock.elapsedRealtime() - startMs))
            )
        } catch (e: Exception) { /* analytics must never break loading */ }
    }

    // Fills the rail slots the new response omitted from the cached response.
    internal fun keepRailsWhenMissing(
        remote: CardsResponse?,
        cached: CardsResponse?
    ): CardsResponse? {
        val cachedRails = cached?.rails
        val remoteRails = remote?.rails
        if (remote == null) return null
        // A response without rails takes the cached rails whole. For example, cached speed is kept
        // while the remote carousels are used.
        if (remoteRails == null) return remote.copy(rails = cachedRails)
        val patched = remoteRails.copy(
            configs1 = remoteRails.configs1 ?: cachedRails?.configs1,
            configs2 = remoteRails.configs2 ?: cachedRails?.configs2,
            speed = remoteRails.speed ?: cachedRails?.speed,
        )
        return remote.copy(rails = patched)
    }

    /**
     * SocketTimeoutException is an IOException, so its branch must come before the IOException
     * branch or timeouts would report as "network".
     */
    internal fun failureResult(e: Throwable): String = when (e) {
        is HttpException -> "http_${e.code}"
        is SocketTimeoutException -> "timeout"
        is JsonParseException -> "decode"
        is IOException -> "network"
        else -> "other"
    }

    @Synchronized
    private fun scheduleRetry(step: Int) {
        // Step 3 is past the table, which ends the chain.
        if (step >= RETRY_DELAYS_MS.size) return
        val cur = retryJob
        if (cur?.isActive == true) return
        retryJob = scope.launch {
            delay(RETRY_DELAYS_MS[step])
            // If another refresh loaded rails during the delay, this retry is dropped.
            if (cached()?.rails != null) return@launch
            // Cleared before fetching so that a failure in this fetch can schedule the next step.
            // Otherwise this still-active job would block it.
            retryJob = null
            fetch(attempt = step + 1)
        }
    }
}
