/*
 * Turns the debug traffic-limit block on or off by POSTing {"blocked": true|false} with a bearer
 * token on the IO dispatcher, and returns the parsed SimpleResponse.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.setDebugTrafficLimit(
    blocked: Boolean,
    token: String,
): SimpleResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf("blocked" to blocked))
    val request = Request.Builder().url(BASE_URL + "/debug/traffic-limit")
        .header("Authorization", "Bearer $token")
        .post(json.toRequestBody(JSON))
        .build()

    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    // A non-2xx status is thrown through httpExceptionFor. Unlike setDebugAccountState, no cache
    // invalidation follows a success.
    if (!response.isSuccessful) {
        throw httpExceptionFor(response.code, responseBody, "Failed to set debug traffic limit")
    }
    gson.fromJson(responseBody, SimpleResponse::class.java)
}
