/*
 * Fetches the subscription status with a bearer token and parses it into
 * SubscriptionStatusResponse.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

suspend fun ApiService.getSubscriptionStatus(
    token: String
): SubscriptionStatusResponse {
    val request =
        Request.Builder()
            .url("$BASE_URL/subscription/status")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

    val response = client.newCall(request).execute()
    var responseBody: String? = null

    response.body?.let {
        responseBody = it.string()
    }

    if (responseBody != null) {
        // The status is checked only after the body is read, so a failed response with a body
        // passes its code and text to httpExceptionFor. A failed response with no body ends as
        // "Empty response".
        if (!response.isSuccessful) {
            throw httpExceptionFor(
                response.code,
                responseBody,
                "Failed to get status"
            )
        }
        return gson.fromJson(
            responseBody,
            SubscriptionStatusResponse::class.java
        )
    } else {
        throw Exception("Empty response")
    }
}
