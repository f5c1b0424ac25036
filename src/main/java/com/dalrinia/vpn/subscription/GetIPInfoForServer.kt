/*
 * Looks up IP info for an explicit address. A non-2xx status, an absent body or any exception all
 * yield null, so callers cannot tell these cases apart.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

/**
 * GET /ip-info?ip=X —— 查询某个服务器 IP 的地理位置。
 *
 * 走主 client；失败时返回 null。
 */
suspend fun ApiService.getIPInfoForServer(serverAddress: String): IPInfoResponse? =
    try {
        val req =
            Request.Builder()
                .url("${ApiService.BASE_URL}/ip-info?ip=$serverAddress")
                .get()
                .build()
        val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(req))
        val body = response.body?.string() ?: return null
        if (!response.isSuccessful) {
            null
        } else {
            ApiService.gson.fromJson(body, IPInfoResponse::class.java)
        }
    } catch (_: Exception) {
        null
    }
