package com.dalrinia.vpn.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.dalrinia.vpn.handler.SettingsManager

/** Base of the app's screens: applies the chosen app language at a 1.0 font scale. */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = 1f
        runCatching { SettingsManager.getLocale() }.getOrNull()?.let { config.setLocale(it) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
