/*
 * Sets a debug account state, made of a tier plus optional region, period, device limit and
 * traffic used, through a bearer-authenticated POST. It then invalidates the subscription cache
 * and returns the parsed SimpleResponse.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.setDebugAccountState(
    tier: String,
    region: String?,
    period: String?,
    deviceLimit: Int?,
    trafficUsedMb: Int?,
    token: String,
): SimpleResponse = withContext(Dispatchers.IO) {
    // Only non-null optional fields are added: tier "pro" with only deviceLimit 3 sends
    // {"tier":"pro","deviceLimit":3}.
    val body = buildMap<String, Any> {
        put("tier", tier)
        if (region != null) put("region", region)
        if (period != null) put("period", period)
        if (deviceLimit != null) put("deviceLimit", deviceLimit)
        if (trafficUsedMb != null) put("trafficUsedMb", trafficUsedMb)
    }
    val json = gson.toJson(body)
    val request = Request.Builder().url(BASE_URL + "/debug/account-state")
        .header("Authorization", "Bearer $token")
        .post(json.toRequestBody(JSON))
        .build()

    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        throw httpExceptionFor(response.code, responseBody, "Failed to set debug account-state")
    }
    // Invalidation runs only after a successful status, and before the body is parsed.
    invalidateSubscriptionCache()
    gson.fromJson(responseBody, SimpleResponse::class.java)
}
