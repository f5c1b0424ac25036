/*
 * Unregisters a push token from the backend with an authenticated DELETE whose JSON body names the
 * token. It returns the parsed SimpleResponse or throws HttpException on a failed status.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import app.core.StringFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.unregisterDevice(fcmToken: String, authToken: String): SimpleResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf("fcmToken" to fcmToken))
    val body = json.toRequestBody(this@unregisterDevice.JSON)
    val request = LogHelper.requestBuilder(BASE_URL, "/device/unregister", Request.Builder())
        .header("Authorization", "Bearer $authToken")
        .delete(body)
        .build()
    val response = LogHelper.execute(this@unregisterDevice, request)
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        // The fallback message is used both when the body fails to parse and when Gson yields
        // null, as it does for an empty body.
        val error = try { gson.fromJson(responseBody, ErrorResponse::class.java) ?: ErrorResponse(error = StringFormatter.prefixed(response.code, "Request failed: ")) } catch (e: Exception) { ErrorResponse(error = StringFormatter.prefixed(response.code, "Request failed: ")) }
        throw HttpException(response.code, error.error, error.code)
    }
    gson.fromJson(responseBody, SimpleResponse::class.java)
}
