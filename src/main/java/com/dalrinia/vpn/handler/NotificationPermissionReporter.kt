/*
 * Sends the device's notification permission state to the backend, with deduplication and a 404
 * backoff kept in MMKV. reportIfNeeded runs on the IO dispatcher, needs a stored auth token, and
 * treats notifications as granted only when the system setting allows them and, on API 33 and
 * above, POST_NOTIFICATIONS is granted. It skips the request if the same state was sent within the
 * last hour or a 404 came back within the last five minutes. On success it stores the state with a
 * timestamp and clears the 404 marker; on 404 it records the time. Every exception is swallowed.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import app.core.DeviceIds
import app.core.NotificationChecker
import app.core.StringTable
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object NotificationPermissionReporter {

    private const val TAG = "NotifPermReporter"
    private const val MMKV_KEY_LAST_STATE = "notif_perm_last_state"
    private const val MMKV_KEY_LAST_404_TS = "notif_perm_last_404_ts"
    private const val THROTTLE_MS = 3_600_000L // 1 hour
    private const val RETRY_404_MS = 300_000L  // 5 minutes

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    suspend fun reportIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        try {
            val token = SecureAuthStore.getToken() ?: run {
                return@withContext
            }

            val notif = NotificationChecker(context)
            val systemAllows = notif.isEnabled()
            // Below API 33 there is no runtime notification permission, so this is true; 0 is
            // PackageManager.PERMISSION_GRANTED.
            val runtimePermGranted =
                !(Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(
                        context,
                        "android.permission.POST_NOTIFICATIONS",
                    ) != 0)
            val granted = systemAllows && runtimePermGranted
            val statusString = if (granted) "granted" else "denied"

            // Dedup check
            val mmkv = MMKV.defaultMMKV() ?: return@withContext
            // Because statusString is derived from granted, this can only be "granted:true" or
            // "denied:false".
            val currentState = "$statusString:$granted"
            val lastFull = mmkv.decodeString(MMKV_KEY_LAST_STATE, "") ?: ""
            // The stored value has the form "state|millis"; an empty or malformed value gives
            // lastState "" and lastTs 0, so the throttle check below fails and the report is sent.
            val parts = lastFull.split("|")
            val lastState = parts.getOrNull(0) ?: ""
            val lastTs = parts.getOrNull(1)?.toLongOrNull() ?: 0L
            val now = System.currentTimeMillis()

            // For example, with "granted:true|1000" stored and the state unchanged, a call at
            // 3_600_999 is skipped and a call at 3_601_000 is sent; a changed state is sent right
            // away.
            if (currentState == lastState && (now - lastTs) < THROTTLE_MS) return@withContext

            // 404 backoff check
            val last404 = mmkv.decodeLong(MMKV_KEY_LAST_404_TS, 0L)
            // A stored 0 means no pending 404, and a success resets it to 0.
            if (last404 > 0L && (now - last404) < RETRY_404_MS) return@withContext

            // Build JSON body using Gson
            val payload = mapOf(
                "deviceUniqueId" to DeviceIds.getDeviceUniqueId(context),
                "permissionStatus" to statusString,
                "permissionGranted" to granted
            )
            val json = Gson().toJson(payload)

            try {
                val baseUrl = StringTable.baseUrl()
                val request = Request.Builder()
                    .url("$baseUrl/device/notification-permission")
                    .header("Authorization", "Bearer $token")
                    .post(json.toRequestBody(JSON_TYPE))
                    .build()

                val response = ApiService.sharedClient.newCall(request).execute()
                // The body is closed only to release the connection; the status code can still be
                // read afterwards.
                response.body?.close()

                // Only a successful response updates the dedup state, so any failure leaves the
                // next call free to retry.
                if (response.isSuccessful) {
                    // Success — clear backoff, save state
                    mmkv.encode(MMKV_KEY_LAST_STATE, "$currentState|$now")
                    mmkv.encode(MMKV_KEY_LAST_404_TS, 0L)
                } else if (response.code == 404) {
                    // Remember when the 404 happened to back off
                    mmkv.encode(MMKV_KEY_LAST_404_TS, now)
                } else {
                    // Other HTTP errors set neither the throttle nor the backoff, so the next call
                    // sends again.
                    Log.w(TAG, "Failed: HTTP ${response.code}")
                }
            } catch (e: Exception) {
                // Reporting is best effort
            }
        } catch (e: Exception) {
            // Reporting is best effort
        }
    }
}
