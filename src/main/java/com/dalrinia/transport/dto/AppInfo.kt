package com.dalrinia.transport.dto

import android.graphics.drawable.Drawable

/** An installed app with internet access, as listed for per-app bypass. */
data class AppInfo(
    val appName: String,
    val packageName: String,
    val appIcon: Drawable,
    val isSystemApp: Boolean,
    val flags: Int,
)
