/*
 * Requests a Telegram link token for a device from the payments API, authenticated with the user's
 * bearer token. The body always carries deviceId and adds source only when it is non-blank. A
 * failed status is turned into an exception by httpExceptionFor using the raw body, and a success
 * is parsed into TelegramLinkTokenResponse.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.dalrinia.vpn.subscription.ApiService.httpExceptionFor
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun createTelegramLinkTokenRequest(
            deviceId: String,
            source: String? = null,
            token: String
        ): TelegramLinkTokenResponse {
            val payload = mutableMapOf<String, Any>("deviceId" to deviceId)
            if (!source.isNullOrBlank()) payload["source"] = source
            val body = gson.toJson(payload).toRequestBody(JSON)
            val request = Request.Builder()
                .url("$BASE_URL/payments/telegram-link-token")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            // The body is read before the status check so error replies can be parsed too, and a
            // missing body fails even on success.
            val responseBody = response.body?.string() ?: throw Exception("Empty response")
            if (!response.isSuccessful) {
                throw httpExceptionFor(response.code, responseBody, "Failed to create telegram link token")
            }
            return gson.fromJson(responseBody, TelegramLinkTokenResponse::class.java)
        }
