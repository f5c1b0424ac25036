package com.dalrinia.vpn.handler

import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import app.core.BrowserLauncher
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.CabinetLinksResponse
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.TreeMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Какие ссылки на личный кабинет показывать.
 *
 * Двухуровневая логика:
 *  1) **CRM** (`cabinet_links_web` / `cabinet_links_telegram`) — флаги с backend, кэшируются в MMKv.
 *  2) **Пользователь** (`cabinet_links_user_web` / `cabinet_links_user_telegram`) — локальные
 *     переключатели; по умолчанию включены.
 *
 * Итог: ссылка видна, только если CRM её разрешил И пользователь её не выключил.
 */
object CabinetLinksConfig {
    private const val TAG = "CabinetLinksConfig"
    private const val KEY_CRM_WEB = "cabinet_links_web"
    private const val KEY_CRM_TELEGRAM = "cabinet_links_telegram"
    private const val KEY_TELEGRAM_URL = "cabinet_links_telegram_url"
    private const val KEY_USER_WEB = "cabinet_links_user_web"
    private const val KEY_USER_TELEGRAM = "cabinet_links_user_telegram"
    private const val KEY_LABELS_WEB = "cabinet_links_labels_web"
    private const val KEY_LABELS_TELEGRAM = "cabinet_links_labels_telegram"

    /**
     * These defaults match what refresh stores when the backend omits a flag. Keep the two in
     * sync.
     */
    private const val DEFAULT_CRM_WEB = true
    private const val DEFAULT_CRM_TELEGRAM = false
    private const val DEFAULT_USER = true

    /**
     * Stored in the same map as language codes and tried last by pickLabel.
     */
    private const val SERVER_PICK = "_server"
    private val gson = Gson()
    private val labelsType = object : TypeToken<Map<String, String>>() {}.type

    /** CRM разрешил показывать «Веб-кабинет», из MMKv‑кэша. */
    val allowedWeb: Boolean
        get() = read(KEY_CRM_WEB, DEFAULT_CRM_WEB)

    /** CRM разрешил показывать «Telegram», из MMKv‑кэша. */
    val allowedTelegram: Boolean
        get() = read(KEY_CRM_TELEGRAM, DEFAULT_CRM_TELEGRAM)

    /**
     * Итог для конкретного пользователя: CRM разрешил И он не выключил локально.
     */
    val showWeb: Boolean get() = allowedWeb && userWeb
    val showTelegram: Boolean get() = allowedTelegram && userTelegram

    /** Актуальный Telegram-URL от backend либо null. */
    val telegramUrl: String? get() = MmkvManager.decodeSettingsString(KEY_TELEGRAM_URL)?.takeIf { it.isNotBlank() }

    /**
     * Локальный переключатель «Веб-кабинет». По умолчанию ВКЛ — показываем,
     * пока пользователь не выключит. Дополнительно режется CRM-флагом allowedWeb.
     */
    var userWeb: Boolean
        get() = read(KEY_USER_WEB, DEFAULT_USER)
        set(v) { MmkvManager.encodeSettings(KEY_USER_WEB, v) }

    /** Локальный переключатель «Telegram». По умолчанию ВКЛ. */
    var userTelegram: Boolean
        get() = read(KEY_USER_TELEGRAM, DEFAULT_USER)
        set(v) { MmkvManager.encodeSettings(KEY_USER_TELEGRAM, v) }

    /**
     * Any decoding error yields the default instead of throwing.
     */
    private fun read(key: String, default: Boolean): Boolean =
        try { MmkvManager.decodeSettingsBool(key, default) } catch (_: Exception) { default }

    /** Собирает JSON подписей по локалям; глобальная подпись кладётся под ключ SERVER_PICK. */
    private fun labelsJson(map: Map<String, String>?, serverLabel: String?): String? {
        val m = (map ?: emptyMap()).toMutableMap()
        // A non-blank global label overwrites any "_server" entry already in the map.
        if (!serverLabel.isNullOrBlank()) m[SERVER_PICK] = serverLabel
        // With no labels at all, null is stored rather than "{}".
        if (m.isEmpty()) return null
        // TreeMap sorts the keys, so the same labels always give the same string, and refresh can
        // compare it with the cached JSON.
        return gson.toJson(TreeMap(m))
    }

    /**
     * Выбирает подпись под ссылкой с учётом языка приложения:
     * текущий язык, затем английский, затем глобальный `_server`-fallback.
     */
    private fun pickLabel(key: String): String? {
        // Missing or unparsable JSON means no label.
        val map: Map<String, String> = try {
            MmkvManager.decodeSettingsString(key)?.let { gson.fromJson(it, labelsType) }
        } catch (_: Exception) { null } ?: return null
        val locales = AppCompatDelegate.getApplicationLocales()
        val lang = (if (!locales.isEmpty) locales[0] else null)
            ?: BrowserLauncher.currentLocale()
        // For example, app locale de-DE tries "de", then "en", then "_server". Blank values are
        // skipped.
        val tried = listOf(lang.language.lowercase(), "en", SERVER_PICK)
        return tried.firstNotNullOfOrNull { map[it]?.trim()?.takeIf(String::isNotEmpty) }
    }

    /** Пытается обновить кэш с backend. Возвращает true, если значения реально изменились. */
    suspend fun refresh(): Boolean {
        return try {
            // If the token cannot be read, the request is sent anonymously.
            val user = try { SecureAuthStore.getToken() } catch (_: Exception) { null }
            val raw = ServiceAccountFallback.withServiceAccountFallback(
                label = "cabinet-links",
                block = {
                    // Если backend вернул 401 на запрос с токеном — повторяем анонимно.
                    try {
                        ApiService.getCabinetLinks(user)
                    } catch (e: HttpException) {
                        // Retries once without a token, and only after a 401 on a request that had
                        // a token. Other errors reach the outer catch.
                        if (e.code != 401 || user == null) throw e
                        ApiService.getCabinetLinks(null)
                    }
                },
            )
            // A response of another type throws here, and the cache is kept.
            val links = raw as CabinetLinksResponse
            val web = links.web ?: true
            val tg = links.telegram ?: false
            // Подписи по локалям для обеих ссылок; глобальная подпись — под ключом SERVER_PICK.
            val labelsWebJson = labelsJson(links.labels?.web, links.webLabel)
            val labelsTgJson = labelsJson(links.labels?.telegram, links.telegramLabel)
            // Only https, http and tg links are kept. Anything else is stored as null, which
            // clears the old URL.
            val url = links.telegramUrl?.trim()?.takeIf {
                listOf("https://", "http://", "tg://").any { p -> it.startsWith(p, ignoreCase = true) }
            }
            // This must run before the writes, because allowedWeb and allowedTelegram read the
            // cache. A URL change alone does not count as a change.
            val changed = web != allowedWeb ||
                tg != allowedTelegram ||
                labelsWebJson != MmkvManager.decodeSettingsString(KEY_LABELS_WEB) ||
                labelsTgJson != MmkvManager.decodeSettingsString(KEY_LABELS_TELEGRAM)
            // Every key is rewritten, even when nothing changed.
            MmkvManager.encodeSettings(KEY_CRM_WEB, web)
            MmkvManager.encodeSettings(KEY_CRM_TELEGRAM, tg)
            MmkvManager.encodeSettings(KEY_LABELS_WEB, labelsWebJson)
            MmkvManager.encodeSettings(KEY_LABELS_TELEGRAM, labelsTgJson)
            MmkvManager.encodeSettings(KEY_TELEGRAM_URL, url)
            changed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On any failure nothing is written, so the previously cached values stay.
            Log.w(TAG, "cabinet-links fetch failed, keeping cached: " + e.message)
            false
        }
    }

    /**
     * Мульти-язычная подпись под **Telegram**-ссылкой или null.
     * Берёт текущий язык приложения → английский → глобальный `_server`-фолбэк.
     */
    fun telegramTitle(): String? = pickLabel(KEY_LABELS_TELEGRAM)

    /**
     * Мульти-язычная подпись под **веб**-ссылкой или null.
     * Тот же порядок, что и для Telegram-подписи.
     */
    fun webTitle(): String? = pickLabel(KEY_LABELS_WEB)
}
