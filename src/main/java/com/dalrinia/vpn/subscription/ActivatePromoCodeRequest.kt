/*
 * Activates a promo code for the bearer token's user and returns the server's reply as a result
 * instead of throwing on HTTP errors.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun activatePromoCodeRequest(code: String, token: String): PromoActivateResponse {
    val json = ApiService.gson.toJson(mapOf("code" to code))
    val body = json.toRequestBody(ApiService.JSON)
    val request = LogHelper.urlBuilder(ApiService.BASE_URL, "/promo/activate", Request.Builder())
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()

    val resp = LogHelper.execute(ApiService, request)
    // Only a missing body throws, and it is checked before the status.
    val str = resp.body?.string() ?: throw Exception("Empty response")

    if (!resp.isSuccessful) {
        try {
            // An error payload in the same shape is returned as a normal result; if parsing
            // throws, a fallback such as "Request failed: 404" is built.
            return ApiService.gson.fromJson(str, PromoActivateResponse::class.java)
        } catch (_: Exception) {
            return PromoActivateResponse(false, null, null, "Request failed: ${resp.code}")
        }
    }

    return ApiService.gson.fromJson(str, PromoActivateResponse::class.java)
}
