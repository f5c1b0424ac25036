/*
 * Posts a Google ID token to the account-link endpoint under the caller's bearer token. It returns
 * the parsed LinkAccountResponse on a 2xx status and throws HttpException otherwise.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun linkAccountRequest(googleIdToken: String, token: String): LinkAccountResponse {
    val body = ApiService.gson.toJson(mapOf("googleIdToken" to googleIdToken)).toRequestBody(ApiService.JSON)
    val requestBuilder = Request.Builder()
        .url("${ApiService.BASE_URL}/account/link").header("Authorization", "Bearer $token")
        .post(body)
    val request = requestBuilder.build()
    val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
    // The body is read once, before the status check, so both branches can parse it; a null body
    // throws a plain Exception on success and error alike.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (response.isSuccessful) return ApiService.gson.fromJson(
        responseBody, LinkAccountResponse::class.java
    )
    else {
        // If the error body is not valid JSON or parses to null, a status-only message is used
        // instead, e.g. 'Request failed: 409'.
        val parsedError = try {
            ApiService.gson.fromJson(responseBody, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse(
                "Request failed: ${response.code}"
            )
        }
        throw HttpException(response.code, parsedError.error, parsedError.code)
    }
}
