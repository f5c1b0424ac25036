package com.dalrinia.vpn.subscription

import android.util.Log
import java.io.InterruptedIOException
import java.util.regex.Pattern
import kotlin.random.Random
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp interceptor that handles:
 * 1. X-App-Bundle header injection on outgoing requests
 * 2. JWT token refresh via X-New-Token response header
 * 3. 503 retry with exponential backoff + ±25% jitter honoring Retry-After header
 */
class AuthInterceptor : Interceptor {
    companion object {
        private const val TAG = "AuthInterceptor"
        // Up to 4 attempts; delay from Retry-After (0..60 s) or the default
        // backoff, with ±25% jitter, clamped to [500 ms, 60 s].
        private const val MAX_503_ATTEMPTS = 4
        private const val HTTP_SERVICE_UNAVAILABLE = 503
        private const val RETRY_AFTER_HEADER = "Retry-After"
        private const val MAX_RETRY_AFTER_SEC = 60L
        private val DEFAULT_BACKOFF_MS = longArrayOf(2000L, 4000L, 8000L)
        // Response header carrying a rotated auth token.
        const val X_NEW_TOKEN_HEADER = "X-New-Token"
        const val X_APP_BUNDLE_HEADER = "X-App-Bundle"
    }

    private fun withBrand(base: Request): Request {
        // The bundle value is empty in this build, so requests pass through unchanged.
        val bundlePrefix = ""
        if (bundlePrefix.isEmpty()) return base
        // Don't overwrite a header the upstream caller already set.
        if (base.header(X_APP_BUNDLE_HEADER) != null) return base
        return base.newBuilder().header(X_APP_BUNDLE_HEADER, bundlePrefix).build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Counts every call including the first, so at most three sleeps happen before a fourth
        // 503 is returned unchanged.
        var attempt = 0
        while (true) {
            attempt++
            val response = chain.proceed(withBrand(chain.request()))

            // Rotate the JWT if the backend attached a fresh value.
            // Validate its shape before storing it.
            val newToken = response.header(X_NEW_TOKEN_HEADER)
            // Checked on every response, 503s included, so a token sent alongside a retryable
            // error is still stored.
            if (newToken != null) {
                if (newToken.looksLikeJwt()) {
                    SubscriptionManager.getInstanceOrNull()?.updateAuthToken(newToken)
                } else {
                    // Only the length is logged, so the header value never reaches the log.
                    Log.w(TAG, "Discarding malformed $X_NEW_TOKEN_HEADER (length=${newToken.length})")
                }
            }

            if (response.code != HTTP_SERVICE_UNAVAILABLE || attempt >= MAX_503_ATTEMPTS) {
                return response
            }
            val sleepMs = parseRetryAfter(response.header(RETRY_AFTER_HEADER), attempt)
            Log.w(
                TAG,
                "${HTTP_SERVICE_UNAVAILABLE} from ${chain.request().url.encodedPath}, " +
                    "retry $attempt/$MAX_503_ATTEMPTS in ${sleepMs}ms",
            )
            // Closes the discarded 503 so its body and connection are released before the next
            // proceed.
            response.close()
            try {
                Thread.sleep(sleepMs)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and rethrows as an IOException, which OkHttp callers
                // already handle.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("503 retry interrupted").apply { initCause(e) }
            }
        }
    }

    /**
     * Minimal JWT shape check (`header.payload.signature` base64url).
     * Rejects values that are not three non-empty base64url segments.
     */
    private fun String.looksLikeJwt(): Boolean {
        val parts = this.split('.')
        if (parts.size != 3) return false
        val re = Pattern.compile("^[A-Za-z0-9_-]+$")
        return parts.all { it.isNotEmpty() && re.matcher(it).matches() }
    }

    private fun parseRetryAfter(header: String?, attempt: Int): Long {
        // Non-numeric values such as an HTTP-date, or values above 60, fall back to the default
        // backoff.
        val parsed = header?.trim()?.toLongOrNull()
        if (parsed != null && parsed in 0..MAX_RETRY_AFTER_SEC) {
            return applyJitter(parsed * 1000L)
        }
        // Attempt 1 waits about 2 s, attempt 2 about 4 s and attempt 3 about 8 s.
        val fallback = DEFAULT_BACKOFF_MS.getOrElse(attempt - 1) { DEFAULT_BACKOFF_MS.last() }
        return applyJitter(fallback)
    }

    private fun applyJitter(baseMs: Long): Long {
        val spread = baseMs * 0.25
        // For 2000 ms the spread is 500, giving 1500..2500 ms; Retry-After 0 is raised to 500 ms.
        val jittered = baseMs + ((rng.nextDouble() * 2.0 - 1.0) * spread).toLong()
        return jittered.coerceIn(500L, MAX_RETRY_AFTER_SEC * 1000L)
    }

    private val rng: Random
        get() = Random.Default
}
