package com.dalrinia.vpn.subscription

import app.core.LogHelper
import app.core.SubscriptionExpiredException
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ConfigFailureClassifier
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object ApiService {

    @Volatile
    var deviceId: String? = null
        private set

    @Volatile
    var forceBundledProxy = false

    @Volatile
    private var cachedDetailedStatus: Pair<Long, DetailedStatusResponse>? = null

    fun fetchSubscriptionContent(url: String, userAgent: String?, isConfigAttempt: Boolean = false): String {
        val finalUa = if (userAgent.isNullOrBlank()) "ASMO360VPN/3.0.9" else userAgent
        
        // Only SubscriptionExpiredException and IOException reach the caller; any other exception
        // is logged and the method returns an empty string.
        return try {
            val request = Request.Builder().url(url).header("User-Agent", finalUa).get().build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val code = response.code
            // The body is read before the status checks so that a 403 body can become the
            // exception message.
            val body = response.body?.string() ?: ""
            if (code == 403) {
                if (isConfigAttempt) Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_http_403")
                // An empty 403 body falls back to "Subscription expired".
                throw SubscriptionExpiredException(body.ifEmpty { "Subscription expired" })
            }
            if (code == 404) {
                if (isConfigAttempt) Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_http_404")
                throw IOException("Subscription not found")
            }
            if (!response.isSuccessful) {
                if (isConfigAttempt) Asmo360AnalyticsApi.reportConfigFailedStage(
                    if (code in 500..599) "config_failed_http_5xx" else "config_failed_http_other"
                )
                throw IOException("HTTP error: $code")
            }
            body
        } catch (e: SubscriptionExpiredException) { throw e
        } catch (e: IOException) {
            // The 404 and non-2xx branches above already reported their stage, and this check
            // recognises them only by message text. Renaming either message would report the same
            // failure twice.
            val alreadyReported = e.message == "Subscription not found" || e.message?.contains("HTTP error: ") == true
            if (isConfigAttempt && !alreadyReported) Asmo360AnalyticsApi.reportConfigFailedStage(ConfigFailureClassifier.stageFor(e))
            throw e
        } catch (e: Exception) { LogHelper.v("fetchSubscriptionContent failed: ", e.message, "ApiService"); "" }
    }

    /**
     * The *Request helpers are called on Dispatchers.IO so that blocking network work stays off
     * the caller's thread.
     */
    suspend fun getBypassSettings(jwtToken: String?) = withContext(Dispatchers.IO) { getBypassSettingsRequest(jwtToken) }
    suspend fun getDiagnosticTargets(jwtToken: String?) = withContext(Dispatchers.IO) { getDiagnosticTargetsRequest(jwtToken) }

    suspend fun getDetailedStatus(jwtToken: String?, useCache: Boolean = false): DetailedStatusResponse {
        if (useCache) {
            val now = System.currentTimeMillis()
            val cached = cachedDetailedStatus
            // 10 * 60 * 1000 = 600000 ms, so a cached entry is served for ten minutes.
            val TTL_MS = 10 * 60 * 1000L
            if (cached != null && now - cached.first < TTL_MS) return cached.second
        }
        // With useCache false, or no fresh entry, the request always goes out on Dispatchers.IO.
        return withContext(Dispatchers.IO) { getDetailedStatusRequest(jwtToken) }
    }

    suspend fun getCards(jwtToken: String?, email: String?) = withContext(Dispatchers.IO) { getCardsRequest(email, jwtToken) }

    suspend fun getDailyTraffic(jwtToken: String?, days: Int) = withContext(Dispatchers.IO) { getDailyTrafficRequest(days, jwtToken) }

    suspend fun getCabinetLinks(jwtToken: String?) = withContext(Dispatchers.IO) { getCabinetLinksRequest(jwtToken) }

    suspend fun getBypassZones(jwtToken: String?) = withContext(Dispatchers.IO) { getBypassZonesRequest(jwtToken) }

    suspend fun forgotPassword(email: String?) = withContext(Dispatchers.IO) { forgotPasswordRequest(email) }

    suspend fun generateGoogleLinkCode(jwtToken: String?) = withContext(Dispatchers.IO) { generateGoogleLinkCodeRequest(jwtToken) }

    suspend fun generateQrToken(jwtToken: String?) = withContext(Dispatchers.IO) { generateQrTokenRequest(jwtToken) }

    suspend fun generateWebCabinetLink(jwtToken: String?, section: String?, lang: String?) =
        withContext(Dispatchers.IO) { generateWebCabinetLinkRequest(jwtToken, section, lang) }

}
