/*
 * Fetches lifecycle screens for a language, adding a bearer token only when one is supplied. It
 * throws via httpExceptionFor on failure and otherwise parses the body into
 * LifecycleScreensResponse.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.lifecycle.LifecycleScreensResponse
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

suspend fun ApiService.getLifecycleScreens(
    lang: String,
    token: String?,
): LifecycleScreensResponse {
    val requestBuilder =
        Request.Builder()
            .url("${ApiService.BASE_URL}/lifecycle-screens?lang=$lang")
            .get()
    // A null, empty or whitespace-only token sends the request without an Authorization header.
    if (!token.isNullOrBlank()) {
        requestBuilder.header("Authorization", "Bearer $token")
    }
    // build() is called only after the optional header, so the header is included when present.
    val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(requestBuilder.build()))
    val body = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        throw ApiService.httpExceptionFor(response.code, body, "Failed to get lifecycle-screens")
    }
    return ApiService.gson.fromJson(body, LifecycleScreensResponse::class.java)
}
