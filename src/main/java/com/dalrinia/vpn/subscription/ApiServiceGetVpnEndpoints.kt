/*
 * Fetches VPN endpoints with a bearer token, taking the base URL from StringTable.apiBaseUrl()
 * instead of BASE_URL.
 */
package com.dalrinia.vpn.subscription

import app.core.StringTable
import android.util.Log
import okhttp3.Request

/**
 * Fetches the VPN endpoints; returns null on any failure.
 */
internal suspend fun ApiService.getVpnEndpoints(token: String): VpnEndpointsResponse? {
    return try {
        val baseUrl = StringTable.apiBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/vpn/endpoints")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        val response = client.newCall(request).execute()
        // A missing body and a non-success status both give null; caught exceptions are logged and
        // then also give null.
        val body = response.body?.string() ?: return null
        if (response.isSuccessful) {
            gson.fromJson(body, VpnEndpointsResponse::class.java)
        } else {
            null
        }
    } catch (e: java.lang.Exception) {
        Log.w("ApiService", "Failed to fetch VPN endpoints", e)
        null
    }
}
