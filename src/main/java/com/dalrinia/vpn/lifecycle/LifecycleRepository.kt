/*
 * Fetches lifecycle screen definitions for a language and keeps the last non-empty response as
 * JSON in MMKV settings, together with the language it was fetched for. needsRefresh compares that
 * stored language with the current app locale. refresh calls the backend on the IO dispatcher
 * through a service-account fallback wrapper, and cached and screensFor read the stored copy.
 * Failures are logged and yield null rather than being thrown.
 */
package com.dalrinia.vpn.lifecycle

import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.getLifecycleScreens
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

object LifecycleRepository {
    private const val TAG = "LifecycleRepository"
    private const val CACHE_KEY = "lifecycle_screens_json"
    private const val CACHE_LANG_KEY = "lifecycle_screens_lang"
    private val gson = Gson()

    fun cached(): LifecycleScreensResponse? = try {
        // A missing key returns null before parsing; corrupt JSON is caught below and also yields
        // null.
        val raw = MmkvManager.decodeSettingsString(CACHE_KEY) ?: return null
        gson.fromJson(raw, LifecycleScreensResponse::class.java)
    } catch (e: Exception) {
        Log.w(TAG, "decode cached lifecycle screens failed: ${e.message}")
        null
    }

    /**
     * Holds the language stored with the last cached response; needsRefresh treats any mismatch,
     * including null, as stale.
     */
    fun cachedLang(): String? = MmkvManager.decodeSettingsString(CACHE_LANG_KEY)

    // Кэша нет или он прогрет для другого языка.
    fun needsRefresh(
        lang: String = (AppCompatDelegate.getApplicationLocales().let { if (it.isEmpty) null else it[0] }
            ?: Locale.getDefault()).language.lowercase()
    ): Boolean =
        cached() == null || cachedLang() != lang

    /**
     * True only when screens is non-null and has at least one entry.
     */
    private fun hasScreens(data: LifecycleScreensResponse?): Boolean =
        !data?.screens.isNullOrEmpty()

    /**
     * Returns the fresh response even when it is empty, without caching it, so callers can get an
     * empty result while the cache keeps older screens; returns null on failure.
     */
    suspend fun refresh(
        lang: String = (AppCompatDelegate.getApplicationLocales().let { if (it.isEmpty) null else it[0] }
            ?: Locale.getDefault()).language.lowercase()
    ): LifecycleScreensResponse? = withContext(Dispatchers.IO) {
        try {
            // The token is read inside the try, so a failure reading it is also logged and returns
            // null.
            val token = SecureAuthStore.getToken()
            val data = ServiceAccountFallback.withServiceAccountFallback("lifecycle-screens") {
                ApiService.getLifecycleScreens(lang, token)
            }
            // Кэшируем только непустой ответ: пустое тело не должно затирать предыдущий
            // непустой кэш. CACHE_LANG обновляется только вместе с данными.
            if (hasScreens(data)) {
                try {
                    // Data is written before the language, so if the second write fails the new
                    // data is not marked with the new language and needsRefresh keeps asking for a
                    // refresh.
                    MmkvManager.encodeSettings(CACHE_KEY, gson.toJson(data))
                    MmkvManager.encodeSettings(CACHE_LANG_KEY, lang)
                } catch (e: Exception) {
                    Log.w(TAG, "cache lifecycle screens failed: ${e.message}")
                }
            }
            data
        } catch (e: Exception) {
            // Сетевой/IO фейл — кэш не пишем.
            Log.w(TAG, "refresh lifecycle screens failed: ${e.message}")
            null
        }
    }

    /**
     * Decodes the whole cached JSON on each call; a missing cache or absent screen id falls
     * through to LifecycleFallback.
     */
    fun screensFor(screenId: String): LifecycleScreen? =
        cached()?.screens?.get(screenId) ?: LifecycleFallback.screen(screenId)
}
