/*
 * Trades the current bearer token for a fresh AuthResponse by posting an empty JSON object to the
 * refresh endpoint. The token travels only in the Authorization header.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.dalrinia.vpn.subscription.ApiService.httpExceptionFor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiService.refreshToken(currentToken: String): AuthResponse {
    val req = Request.Builder()
        .url("$BASE_URL/auth/refresh")
        .header("Authorization", "Bearer $currentToken")
        .post("{}".toRequestBody(JSON))
        .build()
    val resp = client.newCall(req).execute()
    val text = resp.body?.string() ?: throw Exception("Empty response")
    if (!resp.isSuccessful) {
        // A failure is handed to httpExceptionFor with the status, the raw body and a label,
        // instead of being parsed here.
        throw httpExceptionFor(resp.code, text, "Token refresh failed")
    }
    return gson.fromJson(text, AuthResponse::class.java)
}
