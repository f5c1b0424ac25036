/*
 * Fetches the caller's subscription list with a bearer token and parses it into
 * SubscriptionListResponse.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

suspend fun ApiService.getSubscriptionList(
    token: String
): SubscriptionListResponse {
    val request =
        Request.Builder()
            .url("$BASE_URL/subscription/list")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

    val response = client.newCall(request).execute()
    var responseBody: String? = null

    // The body is read into a string once, because an OkHttp body can be consumed only once. A
    // null body goes straight to the "Empty response" exception.
    response.body?.let {
        responseBody = it.string()
    }

    if (responseBody != null) {
        if (!response.isSuccessful) {
            throw httpExceptionFor(
                response.code,
                responseBody,
                "Failed to get subscriptions"
            )
        }
        return gson.fromJson(
            responseBody,
            SubscriptionListResponse::class.java
        )
    } else {
        throw Exception("Empty response")
    }
}
