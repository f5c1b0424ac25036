/*
 * Fetches the caller's detailed subscription status with a bearer token and parses it. On success
 * it caches the result with a timestamp in ApiService and passes the limit-reset timezone and
 * local time to MmkvManager.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.handler.MmkvManager
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

suspend fun getDetailedStatusRequest(token: String): DetailedStatusResponse {
    val request =
        Request.Builder()
            .url("${ApiService.BASE_URL}/subscription/status/detailed")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
    val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
    // The body is read before the status check so that httpExceptionFor can include the server's
    // error text.
    val body = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        throw ApiService.httpExceptionFor(response.code, body, "Failed to get detailed status")
    }
    val payload = ApiService.gson.fromJson(body, DetailedStatusResponse::class.java)
    // The cache holds the pair (epoch millis, payload) and is only written after parsing succeeds.
    ApiService.cachedDetailedStatus = System.currentTimeMillis() to payload
    MmkvManager.rememberLimitResetBoundary(
        payload.limits?.resetsAtTimezone,
        payload.limits?.resetsAtLocalTime,
    )
    return payload
}
