/*
 * Checks a promo code against the backend with an authenticated POST of the code and returns the
 * parsed PromoValidateResponse, running on the IO dispatcher.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.validatePromoCode(code: String, token: String): PromoValidateResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf("code" to code))
    val body = json.toRequestBody(this@validatePromoCode.JSON)
    val request = LogHelper.requestBuilder(BASE_URL, "/promo/validate", Request.Builder())
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    val response = LogHelper.execute(this@validatePromoCode, request)
    // A missing body fails even on success. For a non-2xx status, the body text and a fixed label
    // go to httpExceptionFor.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        throw httpExceptionFor(response.code, responseBody, "Failed to validate promo")
    }
    gson.fromJson(responseBody, PromoValidateResponse::class.java)
}
