/*
 * Exchanges a config token for auth data; a failed call becomes an HttpException with the status,
 * plus the server's error text and code when its body parses.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun authByConfigTokenRequest(configToken: String): AuthByConfigTokenResponse {
    val json = ApiService.gson.toJson(mapOf("configToken" to configToken))
    val body = json.toRequestBody(ApiService.JSON)
    val request = Request.Builder()
        .url("${ApiService.BASE_URL}/auth/by-config-token")
        .post(body)
        .build()

    val response = LogHelper.execute(ApiService, request)
    val bodyStr = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        val errResponse = try {
            // The elvis covers Gson returning null and the catch covers malformed JSON; both fall
            // back to "Request failed: <status>".
            ApiService.gson.fromJson(bodyStr, ErrorResponse::class.java)
                ?: ErrorResponse(error = "Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse(error = "Request failed: ${response.code}")
        }
        // errResponse.code is the server's own code field, separate from the HTTP status.
        throw HttpException(response.code, errResponse.error, errResponse.code)
    }

    return ApiService.gson.fromJson(bodyStr, AuthByConfigTokenResponse::class.java)
}
