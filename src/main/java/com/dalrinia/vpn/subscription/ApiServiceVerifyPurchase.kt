/*
 * Sends a purchase to the backend's subscription verify endpoint on the IO dispatcher. A
 * successful reply is parsed into VerifyPurchaseResponse and the subscription cache is
 * invalidated; a failed reply is rethrown as HttpException.
 */
package com.dalrinia.vpn.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.verifyPurchase(purchaseToken: String, productId: String, orderId: String?, token: String): VerifyPurchaseResponse = withContext(Dispatchers.IO) {
    val requestBody = ApiService.gson.toJson(mapOf(
        "purchaseToken" to purchaseToken,
        "productId" to productId,
        "orderId" to orderId,
        "packageName" to "com.dalrinia.vpn.site"
    ))
    val body = requestBody.toRequestBody(ApiService.JSON)
    val request = Request.Builder()
        .url("${ApiService.BASE_URL}/subscription/verify")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()

    val response = ApiService.client.newCall(request).execute()
    // A missing body throws before the status is checked, so it becomes a plain Exception, not an
    // HttpException.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (response.isSuccessful) {
        val result = ApiService.gson.fromJson(responseBody, VerifyPurchaseResponse::class.java)
        // The cache is invalidated only after parsing succeeds, so a parse exception leaves it as
        // it was.
        ApiService.invalidateSubscriptionCache()
        return@withContext result
    } else {
        val errorResponse = try {
            ApiService.gson.fromJson(responseBody, ErrorResponse::class.java)
        } catch (e: Exception) {
            // A non-JSON error body falls back to a message built from the status code, such as
            // "Request failed: 500".
            ErrorResponse(error = "Request failed: ${response.code}")
        }
        throw HttpException(response.code, errorResponse.error, errorResponse.code)
    }
}
