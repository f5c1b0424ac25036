/*
 * Links a Google ID token to the account behind the bearer token through the auth link-google
 * endpoint. A 2xx body is parsed as LinkAccountResponse, and any other status becomes
 * HttpException.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun linkGoogleRequest(idToken: String, authToken: String): LinkAccountResponse {
    val body = ApiService.gson.toJson(mapOf("idToken" to idToken)).toRequestBody(ApiService.JSON)
    val requestBuilder = Request.Builder()
        .url("${ApiService.BASE_URL}/auth/link-google").header("Authorization", "Bearer $authToken")
        .post(body)
    val request = requestBuilder.build()
    val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
    // Read before the status check so the error branch can parse it too; a null body throws a
    // plain Exception.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (response.isSuccessful) return ApiService.gson.fromJson(responseBody, LinkAccountResponse::class.java)
    else {
        val parsedError = try {
            ApiService.gson.fromJson(responseBody, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        // Carries the HTTP status plus the error text and code from the parsed or fallback
        // ErrorResponse.
        throw HttpException(response.code, parsedError.error, parsedError.code)
    }
}
