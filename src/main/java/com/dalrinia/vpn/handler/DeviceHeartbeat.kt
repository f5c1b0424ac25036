package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log

/** Tells the backend the device is alive by re-registering it, at most once a day. */
object DeviceHeartbeat {
    private const val KEY_LAST = "device_heartbeat_at"
    private const val INTERVAL_MS = 24 * 3_600_000L

    suspend fun sendIfNeeded(context: Context) {
        val now = System.currentTimeMillis()
        if (now - MmkvManager.decodeSettingsLong(KEY_LAST, 0L) < INTERVAL_MS) return
        val fcmToken = PushNotificationManager.savedFcmToken(context) ?: return
        try {
            PushNotificationManager.registerToken(context, fcmToken)
            MmkvManager.encodeSettings(KEY_LAST, now)
        } catch (e: Exception) {
            Log.w("DeviceHeartbeat", "heartbeat failed: ${e.message}")
        }
    }
}
