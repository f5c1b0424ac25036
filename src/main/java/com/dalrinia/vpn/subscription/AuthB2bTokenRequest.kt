/*
 * Trades a B2B login token and device id for an AuthResponse, and throws on any non-success
 * status.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Exchanges a B2B login token for an auth response.
 */
suspend fun authB2bTokenRequest(loginToken: String, deviceId: String): AuthResponse {
    // Platform and app version are fixed literals, the same version DefaultHeadersInterceptor
    // sends.
    val json = ApiService.gson.toJson(
        mapOf(
            "login_token" to loginToken,
            "device_id" to deviceId,
            "platform" to "android",
            "app_version" to "3.0.9"
        )
    )
    val body = json.toRequestBody(ApiService.JSON)
    val request = Request.Builder()
    .url(ApiService.BASE_URL + "/auth/b2b-token")
    .post(body)
    .build()

    val response = LogHelper.execute(ApiService, request)
    // The body is read before the status check, so an error with no body surfaces as "Empty
    // response".
    val str = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) throw ApiService.httpExceptionFor(response.code, str, "b2b-token failed")
    return ApiService.gson.fromJson(str, AuthResponse::class.java)
}
