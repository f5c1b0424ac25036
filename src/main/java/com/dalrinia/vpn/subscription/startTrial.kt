package com.dalrinia.vpn.subscription

import app.core.LogHelper
import app.core.StringFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.startTrial(planId: Int, token: String): TrialResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf("planId" to planId))
    val body = json.toRequestBody(this@startTrial.JSON)

    val request = LogHelper.requestBuilder(BASE_URL, "/subscription/trial/start", Request.Builder())
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()

    val response = LogHelper.execute(this@startTrial, request)
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        // If the error body isn't valid ErrorResponse JSON, the message is built from the status
        // code instead.
        val error = try { gson.fromJson(responseBody, ErrorResponse::class.java) } catch (e: Exception) { ErrorResponse(error = StringFormatter.prefixed(response.code, "Request failed: ")) }
        throw HttpException(response.code, error.error, error.code)
    }
    // The cache is invalidated only after a successful parse. An HTTP error or a parse exception
    // leaves it untouched.
    gson.fromJson(responseBody, TrialResponse::class.java).also {
        invalidateSubscriptionCache()
    }
}
