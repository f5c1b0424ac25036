package com.dalrinia.vpn.handler

import android.util.Log

/**
 * Запоминает выбранный адрес входа для хоста и хранит его в настройках (MMKV) строкой host|index.
 */
object EntryAddressPin {

    private const val TAG = "EntryAddressPin"
    private const val KEY = "vpn_entry_address_pin"

    data class Pin(val host: String, val index: Int)

    private fun indexIn(addresses: List<String>, index: Int): Int = if (index in addresses.indices) index else 0

    /**
     * Если адресов меньше двух, отдаёт список как есть.
     * Иначе отдаёт только адрес по индексу (индекс вне списка - первый адрес).
     */
    fun choose(addresses: List<String>, index: Int): List<String> {
        if (addresses.size < 2) return addresses
        return listOf(addresses[indexIn(addresses, index)])
    }

    fun current(): Pin? = try {
        parse(MmkvManager.decodeSettingsString(KEY))
    } catch (e: Exception) {
        null
    }

    /**
     * Адрес для попытки: пинованный, если пин от этого хоста (без учёта регистра), иначе первый.
     */
    fun forAttempt(host: String, addresses: List<String>): List<String> {
        if (addresses.size < 2) return addresses
        val pin = current()
        // пин от другого хоста, его нет или индекс вне списка - берём первый адрес.
        val index = indexIn(addresses, if (pin != null && pin.host.equals(host, ignoreCase = true)) pin.index else 0)
        // сохраняем, если пина нет, он от другого хоста или индекс поменялся.
        if (pin == null || !pin.host.equals(host, ignoreCase = true) || pin.index != index) {
            pin(host, index)
        }
        return choose(addresses, index)
    }

    fun parse(value: String?): Pin? {
        if (value.isNullOrBlank()) return null
        val split = value.indexOf('|')
        if (split <= 0) return null
        val index = value.substring(split + 1).toIntOrNull()?.takeIf { it >= 0 } ?: return null
        return Pin(value.substring(0, split), index)
    }

    fun pin(host: String, index: Int) {
        try {
            MmkvManager.encodeSettings(KEY, "${host.lowercase()}|$index")
        } catch (e: Exception) {
            Log.w(TAG, "pin failed: " + e.message)
        }
    }
}
