/*
 * Sends the bypass settings as a JSON PUT with a bearer token on the IO dispatcher and returns the
 * parsed save response.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.saveBypassSettings(
    settings: BypassSettingsRequest,
    token: String,
): BypassSaveResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(settings)
    val body = json.toRequestBody(JSON)
    val request = Request.Builder().url(BASE_URL + "/vpn/bypass-settings")
        .header("Authorization", "Bearer $token")
        .put(body)
        .build()

    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
    // The body is read before the status check, so an empty body throws even on an error status.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")

    if (!response.isSuccessful) {
        // A non-2xx status is thrown through httpExceptionFor, with the raw body passed along.
        throw httpExceptionFor(response.code, responseBody, "Failed to save bypass settings")
    }

    gson.fromJson(responseBody, BypassSaveResponse::class.java)
}
