/*
 * Returns the parsed IP-info payload for the current connection, or null.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

/**
 * GET /ip-info
 *
 * 匿名请求（不带 Authorization），走 [ApiService.directClient]。失败时返回 null。
 */
suspend fun ApiService.getIPInfo(): IPInfoResponse? =
    try {
        val request =
            Request.Builder()
                .url("${ApiService.BASE_URL}/ip-info")
                .get()
                .build()
        val response = FirebasePerfOkHttpClient.execute(ApiService.directClient.newCall(request))
        // This return exits the whole function from inside the try, so an absent body also yields
        // null.
        val body = response.body?.string() ?: return null
        if (!response.isSuccessful) {
            null
        } else {
            ApiService.gson.fromJson(body, IPInfoResponse::class.java)
        }
    } catch (_: Exception) {
        null
    }
