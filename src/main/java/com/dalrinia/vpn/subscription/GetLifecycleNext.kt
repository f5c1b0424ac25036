/*
 * Requests the next lifecycle item for a trigger and language with a bearer token. Failures are
 * turned into exceptions by httpExceptionFor using the response body, and success is parsed into
 * LifecycleNextResponse.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.lifecycle.LifecycleNextResponse
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

/**
 * GET /lifecycle-next —— 需要 Authorization（Bearer token）。
 */
suspend fun ApiService.getLifecycleNext(
    trigger: String,
    lang: String,
    token: String,
): LifecycleNextResponse {
    val request =
        Request.Builder()
            .url("${ApiService.BASE_URL}/lifecycle-next?trigger=$trigger&lang=$lang")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
    val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
    // The body is read before the status check so the error exception can include the server's
    // message.
    val body = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        throw ApiService.httpExceptionFor(response.code, body, "Failed to get lifecycle-next")
    }
    return ApiService.gson.fromJson(body, LifecycleNextResponse::class.java)
}
