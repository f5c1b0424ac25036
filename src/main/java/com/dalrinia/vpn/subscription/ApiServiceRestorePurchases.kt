/*
 * Posts a purchase token and product id to the subscription restore endpoint with a bearer token
 * on the IO dispatcher, and returns the parsed restore result. A non-2xx status becomes an
 * HttpException built from the body's error fields. The subscription cache is invalidated only
 * after a successful response.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.restorePurchases(purchaseToken: String, productId: String, token: String): RestorePurchaseResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf(
        "purchaseToken" to purchaseToken,
        "productId" to productId,
        "packageName" to "com.dalrinia.vpn.site"
    ))
    val body = json.toRequestBody(JSON)
    val request = Request.Builder().url(BASE_URL + "/subscription/restore")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()

    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
    // The body is read before the status is checked, so an error status with no body surfaces as
    // this generic exception instead.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")

    if (!response.isSuccessful) {
        val err = try {
            // If the body parses to null or cannot be parsed, the message falls back to the
            // status, e.g. "Request failed: 503".
            gson.fromJson(responseBody, ErrorResponse::class.java) ?: ErrorResponse(error = "Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse(error = "Request failed: ${response.code}")
        }
        throw HttpException(response.code, err.error, err.code)
    }
    val parsed = gson.fromJson(responseBody, RestorePurchaseResponse::class.java)
    invalidateSubscriptionCache()
    parsed
}
