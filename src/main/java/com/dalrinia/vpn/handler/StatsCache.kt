package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.DailyTrafficDay
import com.dalrinia.vpn.subscription.UsageStatsResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Offline cache для дашборда. Хранится в MMKV settings (через MmkvManager) JSON-строками,
 * восстановление через Gson. Ошибки чтения/записи/разбора глушатся.
 */
object StatsCache {

    const val KEY_USAGE   = "stats_usage_v1"   // UsageStatsResponse в JSON
    const val KEY_DAILY   = "stats_daily30_v1" // список DailyTrafficDay в JSON
    const val KEY_LIMITS  = "stats_limits_v1"  // { hasLimits, dailyLimitMb }
    const val KEY_DEVICES = "stats_devices_v1" // число устройств

    /** Ключи, относящиеся к конкретному аккаунту. */
    val ACCOUNT_KEYS = listOf(KEY_USAGE, KEY_DAILY, KEY_LIMITS, KEY_DEVICES)

    data class Limits(val hasLimits: Boolean, val dailyLimitMb: Int?)

    private val gson = Gson()

    // Пустая/пробельная строка считается отсутствием значения.
    private fun <T> get(key: String, parse: (String) -> T): T? =
        runCatching { MmkvManager.decodeSettingsString(key)?.takeIf { it.isNotBlank() }?.let(parse) }.getOrNull()

    /**
     * Write errors are swallowed, so callers cannot tell whether the value was stored.
     */
    private fun put(key: String, value: String) {
        runCatching { MmkvManager.encodeSettings(key, value) }
    }

    fun saveUsage(s: UsageStatsResponse)        = put(KEY_USAGE, gson.toJson(s))
    fun saveDaily(series: List<DailyTrafficDay>) = put(KEY_DAILY, gson.toJson(series))
    fun saveLimits(l: Limits)                    = put(KEY_LIMITS, gson.toJson(l))
    fun saveDevices(v: Int)                      = put(KEY_DEVICES, v.toString())

    fun loadUsage(): UsageStatsResponse? = get(KEY_USAGE) {
        gson.fromJson(it, UsageStatsResponse::class.java)
    }

    fun loadDaily(): List<DailyTrafficDay>? = get(KEY_DAILY) {
        // The TypeToken keeps the element type. With a raw List class, Gson would build maps
        // instead of DailyTrafficDay.
        gson.fromJson<List<DailyTrafficDay>>(it, object : TypeToken<List<DailyTrafficDay>>() {}.type)
    }

    fun loadLimits(): Limits? = get(KEY_LIMITS) {
        gson.fromJson(it, Limits::class.java)
    }

    /**
     * A stored value that is not an integer loads as null, the same as a missing key.
     */
    fun loadDevices(): Int? = get(KEY_DEVICES) { it.toIntOrNull() }

    /** Снести все ключи аккаунта; по умолчанию удаляет их из MMKV settings. */
    fun wipeAccount(remove: (String) -> Unit = { MmkvManager.removeSettings(it) }) {
        // Each key is removed under its own runCatching, so a failing removal does not stop the
        // remaining keys.
        ACCOUNT_KEYS.forEach { runCatching { remove(it) } }
    }
}
