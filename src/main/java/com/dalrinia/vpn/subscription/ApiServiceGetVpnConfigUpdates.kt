package com.dalrinia.vpn.subscription

import app.core.LogHelper
import android.util.Log
import com.dalrinia.vpn.handler.VpnEntriesUpdate
import okhttp3.Request

/**
 * Fetches config entry updates for version [v], optionally from [cur] and tagged with [trigger].
 * A 403 whose body contains "tunnel_required" yields [EntriesUpdateOutcome.TunnelRequired],
 * 404/501 yield [EntriesUpdateOutcome.NotAvailable], any other failure [EntriesUpdateOutcome.Failed].
 */
internal suspend fun ApiService.getVpnConfigUpdates(
    v: Long,
    cur: Long?,
    trigger: String?,
    token: String,
): EntriesUpdateOutcome {
    return try {
        // v is always sent, while cur and trigger only when non-null. For example, v=5, cur=3
        // gives "…/updates?v=5&cur=3".
        val urlBuilder = StringBuilder("$BASE_URL/vpn/config/updates?v=")
        urlBuilder.append(v)
        if (cur != null) urlBuilder.append("&cur=").append(cur)
        if (trigger != null) urlBuilder.append("&trigger=").append(trigger)
        val request = Request.Builder()
            .url(urlBuilder.toString())
            .header("Authorization", "Bearer $token")
            // Announces support for the entries-v1 update format.
            .header("X-ASMO-Client-Caps", "entries-v1")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            when {
                // Matching the quoted token requires "tunnel_required" as a JSON string. Any other
                // 403 falls through to Failed.
                response.code == 403 &&
                    (body?.contains("\"tunnel_required\"") == true) -> {
                    EntriesUpdateOutcome.TunnelRequired
                }
                // The update endpoint is not offered by this server.
                response.code == 404 || response.code == 501 -> EntriesUpdateOutcome.NotAvailable
                !response.isSuccessful -> {
                    Log.w("ApiService", "getVpnConfigUpdates http ${response.code}")
                    EntriesUpdateOutcome.Failed
                }
                else -> {
                    // A null result from parse, including for a null body, yields Failed.
                    val update = VpnEntriesUpdate.parse(body) ?: return@use EntriesUpdateOutcome.Failed
                    EntriesUpdateOutcome.Ok(update)
                }
            }
        }
    } catch (e: Exception) {
        // Network and parse exceptions become Failed instead of propagating.
        LogHelper.logFailure(e, "getVpnConfigUpdates failed: ", "ApiService")
        EntriesUpdateOutcome.Failed
    }
}
