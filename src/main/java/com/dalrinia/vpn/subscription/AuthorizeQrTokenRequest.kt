/*
 * Asks the backend to authorize a QR login, identified by a token, a short code or both, on behalf
 * of the caller's bearer token. The JSON body holds only the identifiers that are non-null. The
 * call runs synchronously through the shared client with Firebase Performance tracing, and a
 * non-2xx reply becomes an HttpException that carries the server's error text and code.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun authorizeQrTokenRequest(
            qrToken: String? = null,
            shortCode: String? = null,
            authToken: String
        ): QrAuthorizeResponse {
            // With both arguments null the body is sent as {}, since null values never reach
            // buildMap.
            val payload = buildMap {
                qrToken?.let { put("token", it) }
                shortCode?.let { put("shortCode", it) }
            }
            val request = Request.Builder()
                .url("$BASE_URL/auth/qr/authorize")
                .header("Authorization", "Bearer $authToken")
                .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
                .build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val body = response.body?.string() ?: throw Exception("Empty response")
            if (!response.isSuccessful) {
                val errResp = try { gson.fromJson(body, ErrorResponse::class.java) ?: ErrorResponse("Merge failed: ${response.code}") } catch (e: Exception) {
                    ErrorResponse("Merge failed: ${response.code}")
                }
                throw HttpException(response.code, errResp.error, errResp.code)
            }
            return gson.fromJson(body, QrAuthorizeResponse::class.java)
        }
