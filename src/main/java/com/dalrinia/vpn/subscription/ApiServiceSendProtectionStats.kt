/*
 * Posts protection statistics with a bearer token to a URL built from ApiUrls.baseUrl() rather
 * than BASE_URL, and returns the parsed ProtectionStatsResponse.
 */
package com.dalrinia.vpn.subscription

import app.core.ApiUrls
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.sendProtectionStats(
    authToken: String,
    body: ProtectionStatsRequest,
): ProtectionStatsResponse = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(ApiUrls.baseUrl() + "/account/protection/stats").header("Authorization", "Bearer $authToken").post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()

    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
    // A missing body throws a generic exception before the status is checked. A non-2xx status
    // that does carry a body is thrown through httpExceptionFor with the raw body.
    val responseBody: String = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) throw httpExceptionFor(response.code, responseBody, "Failed to send protection stats")
    gson.fromJson(responseBody, ProtectionStatsResponse::class.java)
}
