/*
 * Registers an email and password account for the caller identified by authToken, posts them as
 * JSON and returns the parsed RegisterAccountResponse. An error reply is turned into an
 * HttpException instead of being returned.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiService.registerAccount(
    email: String,
    password: String,
    name: String?,
    authToken: String,
): RegisterAccountResponse {
    val payload = buildMap {
        put("email", email)
        put("password", password)
        // A null name is left out of the payload rather than sent as null.
        if (name != null) put("name", name)
    }
    val body = gson.toJson(payload).toRequestBody(JSON)
    val request = Request.Builder()
        .url("$BASE_URL/account/register")
        .header("Authorization", "Bearer $authToken")
        .post(body)
        .build()
    val response = client.newCall(request).execute()
    val responseBody = response.body?.string() ?: throw Exception("Empty response")

    if (!response.isSuccessful) {
        // If Gson reads the body as null or fails to parse it, the error falls back to a generic
        // message with the status, for example Request failed: 409.
        val err = try {
            gson.fromJson(responseBody, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (_: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        throw HttpException(response.code, err.error, err.code)
    }

    return gson.fromJson(responseBody, RegisterAccountResponse::class.java)
}
