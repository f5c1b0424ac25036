/*
 * Tells the backend which language to use for a push token through an authenticated PUT and
 * returns the parsed SimpleResponse. It handles failures the same way as the unregister call,
 * turning any non-2xx status into HttpException.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import app.core.StringFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.updateDeviceLanguage(authToken: String, fcmToken: String, language: String): SimpleResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf("fcmToken" to fcmToken, "language" to language))
    val body = json.toRequestBody(this@updateDeviceLanguage.JSON)
    val request = LogHelper.requestBuilder(BASE_URL, "/device/language", Request.Builder())
        .header("Authorization", "Bearer $authToken")
        .put(body)
        .build()
    val response = LogHelper.execute(this@updateDeviceLanguage, request)
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        // An unparsable or empty error body falls back to a message built from the status code, so
        // the exception still gets text.
        val error = try { gson.fromJson(responseBody, ErrorResponse::class.java) ?: ErrorResponse(error = StringFormatter.prefixed(response.code, "Request failed: ")) } catch (e: Exception) { ErrorResponse(error = StringFormatter.prefixed(response.code, "Request failed: ")) }
        throw HttpException(response.code, error.error, error.code)
    }
    gson.fromJson(responseBody, SimpleResponse::class.java)
}
