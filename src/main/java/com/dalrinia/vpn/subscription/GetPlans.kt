/*
 * Fetches the plan list for a platform, "android" by default, with no auth header, and parses it
 * into PlansResponse.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

suspend fun ApiService.getPlans(
    platform: String = "android",
    forceDirect: Boolean = false
): PlansResponse {
    // forceDirect swaps in directClient for the shared client.
    val httpClient = if (forceDirect) directClient else client
    val request =
        Request.Builder()
            .url("$BASE_URL/subscription/plans?platform=$platform")
            .get()
            .build()

    val response = httpClient.newCall(request).execute()
    var responseBody: String? = null

    response.body?.let {
        responseBody = it.string()
    }

    if (responseBody != null) {
        if (!response.isSuccessful) {
            // This error carries only the status code and drops the body, e.g. "Failed to get
            // plans: 503".
            throw Exception("Failed to get plans: ${response.code}")
        }
        return gson.fromJson(
            responseBody,
            PlansResponse::class.java
        )
    } else {
        throw Exception("Empty response")
    }
}
