/*
 * Exchanges a QR login token or short code for an AuthResponse by posting them to the QR login
 * endpoint over directClient, with the call wrapped so Firebase Performance records it. A non-2xx
 * reply becomes an HttpException that carries the server's error message and code.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.directClient
import com.dalrinia.vpn.subscription.ApiService.gson
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiService.qrLogin(qrToken: String?, shortCode: String?): AuthResponse {
    val payload = buildMap {
        // A null argument is left out of the map rather than sent as JSON null, so when both are
        // null the body is {}.
        if (qrToken != null) put("token", qrToken)
        if (shortCode != null) put("shortCode", shortCode)
    }
    val request = Request.Builder()
        .url("$BASE_URL/auth/qr/login")
        .post(gson.toJson(payload).toRequestBody(JSON))
        .build()
    val response = FirebasePerfOkHttpClient.execute(directClient.newCall(request))
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        val err = try {
            gson.fromJson(responseBody, ErrorResponse::class.java)
                ?: ErrorResponse("QR login failed: ${response.code}")
        } catch (_: Exception) {
            ErrorResponse("QR login failed: ${response.code}")
        }
        throw HttpException(response.code, err.error, err.code)
    }
    return gson.fromJson(responseBody, AuthResponse::class.java)
}
