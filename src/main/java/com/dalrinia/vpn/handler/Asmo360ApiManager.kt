/*
 * Holds the bearer token for API calls and sends affiliate attribution requests. The token sits in
 * a volatile in-memory cache and in two MMKV keys, one for the token and one for its expiry as a
 * string. Reads check the unexpired cache first and treat a present but blank MMKV token as logged
 * out. After that they prefer SecureAuthStore, then fall back to an unexpired MMKV token.
 * attributeAffiliate requires a token, posts JSON on the IO dispatcher and returns any error as a
 * failed Result.
 */
package com.dalrinia.vpn.handler

import android.util.Log
import app.core.StringTable
import com.dalrinia.transport.dto.Asmo360AuthToken
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Asmo360ApiManager {
    private const val PREF_DALRINIA_TOKEN = "pref_dalrinia_auth_token"
    private const val PREF_DALRINIA_TOKEN_EXPIRES = "pref_dalrinia_token_expires"

    private val gson = Gson()
    @Volatile private var authToken: Asmo360AuthToken? = null
    @Volatile var lastRateLimitMs = 0L

    /**
     * The default Long.MAX_VALUE means no expiry, and the expiry is stored as text and parsed back
     * with toLongOrNull.
     */
    fun setAuthToken(token: String, expiresAtMillis: Long = Long.MAX_VALUE) {
        authToken = Asmo360AuthToken(token, expiresAtMillis)
        MmkvManager.encodeSettings(PREF_DALRINIA_TOKEN, token)
        MmkvManager.encodeSettings(PREF_DALRINIA_TOKEN_EXPIRES, expiresAtMillis.toString())
    }

    fun clearAuth() {
        authToken = null
        // Writing an empty value instead of removing the key keeps it present, so getAuthToken and
        // crossProcessToken read it as logged out rather than falling back to SecureAuthStore.
        MmkvManager.encodeSettings(PREF_DALRINIA_TOKEN, "")
        MmkvManager.encodeSettings(PREF_DALRINIA_TOKEN_EXPIRES, "0")
    }

    /**
     * Token readable from other processes, bypassing this singleton's cache:
     * uses [SecureAuthStore] when the MMKV key was never written, otherwise the MMKV
     * value, and reports null once the key exists but is blank (i.e. logged out).
     */
    fun crossProcessToken(): String? =
        if (!MmkvManager.containsSettings(PREF_DALRINIA_TOKEN)) SecureAuthStore.getToken()
        else MmkvManager.decodeSettingsString(PREF_DALRINIA_TOKEN)?.takeIf { it.isNotBlank() }

    fun getAuthToken(): String? {
        authToken?.takeIf { it.expiresAt > System.currentTimeMillis() }?.token?.let { return it }

        // A blank MMKV token written by clearAuth means logged out, so SecureAuthStore is skipped.
        if (MmkvManager.containsSettings(PREF_DALRINIA_TOKEN) &&
            MmkvManager.decodeSettingsString(PREF_DALRINIA_TOKEN).isNullOrBlank()) return null

        // Otherwise SecureAuthStore wins over MMKV, and its token is cached with no expiry.
        SecureAuthStore.getToken()?.takeIf { it.isNotEmpty() }?.let { stored ->
            authToken = Asmo360AuthToken(stored, Long.MAX_VALUE)
            return stored
        }

        val stored = MmkvManager.decodeSettingsString(PREF_DALRINIA_TOKEN)
        // A missing or unparseable expiry becomes 0, which makes the stored token count as
        // expired.
        val expires = MmkvManager.decodeSettingsString(PREF_DALRINIA_TOKEN_EXPIRES)?.toLongOrNull() ?: 0L
        // A token found here is cached with its stored expiry, so later calls return it from
        // memory until that time passes.
        if (!stored.isNullOrEmpty() && expires > System.currentTimeMillis()) {
            authToken = Asmo360AuthToken(stored, expires)
            return stored
        }
        return null
    }

    fun isAuthenticated(): Boolean = getAuthToken() != null

    /**
     * getAuthToken runs again here, so the header reflects the current cache or storage, and
     * Authorization is left out when there is no token.
     */
    private fun getAuthHeaders(): Map<String, String> = buildMap {
        put("Content-Type", "application/json")
        put("Accept", "application/json")
        getAuthToken()?.let { put("Authorization", "Bearer $it") }
        ClientPublicIP.ip?.let { put("X-Client-Public-IP", it) }
    }

    suspend fun attributeAffiliate(affiliateCode: String): Result<AffiliateAttributionResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Returns a failure before any network call when no valid token is found.
                if (getAuthToken() == null) {
                    return@withContext Result.failure(Exception("Not authenticated"))
                }

                val body = gson.toJson(mapOf("affiliateCode" to affiliateCode))
                val url = "${StringTable.getValueE()}/affiliate/mobile/attribute"
                val responseBody = ApiService.postJsonForBody(url, body, getAuthHeaders())

                // A null or empty body becomes a failure instead of being handed to Gson.
                if (responseBody.isNullOrEmpty()) {
                    return@withContext Result.failure(Exception("Empty response"))
                }

                Result.success(gson.fromJson(responseBody, AffiliateAttributionResponse::class.java))
            } catch (e: Exception) {
                // Network and JSON parsing exceptions both end here, are logged, and are returned
                // as a failed Result instead of being thrown.
                Log.e("com.dalrinia.vpn.site", "Failed to attribute affiliate", e)
                Result.failure(e)
            }
        }

}
