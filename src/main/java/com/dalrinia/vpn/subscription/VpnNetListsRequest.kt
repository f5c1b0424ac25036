/*
 * Fetches the VPN net lists and reports the result as a NetListsOutcome instead of throwing. The
 * outcome is Ok with the parsed lists, Http with the status and a short reason code, or Failed for
 * network errors and unparseable bodies.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

import com.dalrinia.vpn.handler.NetListsOutcome
import com.dalrinia.vpn.handler.VpnNetLists
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

/**
 * HTTP part of getVpnNetLists.
 * Returns Failed when the request fails or the answer can't be parsed.
 */
internal suspend fun vpnNetListsRequest(token: String): NetListsOutcome {
    val response: okhttp3.Response = try {
        val request = okhttp3.Request.Builder()
            .url("${ApiService.BASE_URL}/vpn/net-lists")
            .header("Authorization", "Bearer $token")
            .header("X-ASMO-Client-Caps", "entries-v1")
            .get()
            .build()
        FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
    } catch (e: Exception) {
        Log.e("ApiService", "getVpnNetLists failed: ${e.message}")
        return NetListsOutcome.Failed
    }
    return try {
        // use closes the response on every path, including the early return when parsing fails.
        response.use { r ->
            val body = r.body?.string()
            if (!r.isSuccessful) {
                // Maps known statuses to reason codes, e.g. 429 gives 'rate_limited' and an
                // unlisted 418 gives 'http_418'.
                val code = when (r.code) {
                    403 -> "no_trusttunnel_access"
                    400 -> "caps_required"
                    404, 501 -> "not_available"
                    429 -> "rate_limited"
                    else -> "http_${r.code}"
                }
                android.util.Log.w("ApiService", "getVpnNetLists http ${r.code}")
                return@use NetListsOutcome.Http(r.code, code)
            }
            // A null result from VpnNetLists.parse ends as Failed.
            val answer = VpnNetLists.parse(body) ?: return NetListsOutcome.Failed
            NetListsOutcome.Ok(answer)
        }
    } catch (e: Exception) {
        Log.e("ApiService", "getVpnNetLists failed: ${e.message}")
        NetListsOutcome.Failed
    }
}
