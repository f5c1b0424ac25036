/*
 * Fetches the VPN location list for a language and records the HTTP status in
 * ApiService.lastVpnLocationsHttpCode. It returns null for a missing body or a non-2xx status, and
 * logs and rethrows transport failures.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

internal suspend fun vpnLocationsRequest(lang: String, token: String): VpnLocationsResponse? {
    // Reset first, so a call that throws before any response leaves 0 rather than the previous
    // status.
    ApiService.lastVpnLocationsHttpCode = 0
    try {
        val request = okhttp3.Request.Builder()
            .url("${ApiService.BASE_URL}/vpn/locations?lang=$lang")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
        ApiService.lastVpnLocationsHttpCode = response.code
        val body = response.body?.string() ?: return null
        if (!response.isSuccessful) {
            android.util.Log.e("ApiService", "getVpnLocations http ${response.code}")
            return null
        }
        return ApiService.gson.fromJson(body, VpnLocationsResponse::class.java)
    } catch (e: Exception) {
        android.util.Log.e("ApiService", "getVpnLocations failed", e)
        throw e
    }
}
