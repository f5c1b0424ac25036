package com.dalrinia.vpn.handler

import android.content.Context
import android.content.res.AssetManager
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.util.Locale

/** The user's app settings, kept in MMKV settings with their defaults. */
object SettingsManager {
    private const val KEY_SOCKS_PORT = "pref_socks_port"
    private const val KEY_HTTP_PORT = "pref_http_port"
    private const val KEY_MTU = "pref_vpn_mtu"
    private const val KEY_DNS = "pref_vpn_dns"
    private const val KEY_LANGUAGE = "pref_language"
    private const val KEY_LIGHT_THEME = "pref_light_theme"

    /** Local SOCKS port of the core; HTTP listens on the next one unless set. */
    val socksPort: Int @JvmName("socksPortValue") get() = getSocksPort()
    val httpPort: Int @JvmName("httpPortValue") get() = getHttpPort()

    @JvmStatic fun getSocksPort(): Int = MmkvManager.decodeSettingsString(KEY_SOCKS_PORT)?.toIntOrNull() ?: 10808

    @JvmStatic fun getHttpPort(): Int = MmkvManager.decodeSettingsString(KEY_HTTP_PORT)?.toIntOrNull() ?: (getSocksPort() + 1)

    fun getVpnMtu(): Int = MmkvManager.decodeSettingsString(KEY_MTU)?.toIntOrNull()?.takeIf { it in 1280..9000 } ?: 1500

    /** Custom DNS upstreams, comma separated in the setting; empty means the defaults. */
    fun getVpnDnsServers(): List<String> =
        MmkvManager.decodeSettingsString(KEY_DNS).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** The chosen app language, else the app locales, else the device's. */
    fun getLocale(): Locale {
        MmkvManager.decodeSettingsString(KEY_LANGUAGE)?.takeIf { it.isNotBlank() && it != "auto" }?.let { return Locale.forLanguageTag(it) }
        return AppCompatDelegate.getApplicationLocales().get(0) ?: Locale.getDefault()
    }

    fun themeChoiceAvailable(): Boolean = true

    @JvmStatic val isLightTheme: Boolean get() = MmkvManager.decodeSettingsBool(KEY_LIGHT_THEME, false)

    fun setLightTheme(light: Boolean) {
        MmkvManager.encodeSettings(KEY_LIGHT_THEME, light)
        AppCompatDelegate.setDefaultNightMode(if (light) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
    }

    /** Copies the bundled geo files (assets ending in .dat) into files/assets once, or when their size changed. */
    fun initAssets(context: Context, assets: AssetManager) {
        val dir = File(context.filesDir, "assets").apply { mkdirs() }
        for (name in assets.list("").orEmpty().filter { it.endsWith(".dat") }) {
            try {
                val target = File(dir, name)
                assets.open(name).use { input ->
                    if (target.exists() && target.length() == input.available().toLong()) return@use
                    target.outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                android.util.Log.w("SettingsManager", "initAssets: $name: ${e.message}")
            }
        }
    }
}
