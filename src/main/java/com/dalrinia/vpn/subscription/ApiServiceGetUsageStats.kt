/*
 * Fetches usage statistics with a bearer-token GET and decodes the JSON body into
 * UsageStatsResponse.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

internal suspend fun ApiService.getUsageStats(token: String): UsageStatsResponse {
    val request =
        Request.Builder()
            .url("$BASE_URL/vpn/usage-stats")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

    val response = client.newCall(request).execute()
    // The body is read before the status check so a failed call can pass its text to
    // httpExceptionFor.
    val bodyString = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) throw httpExceptionFor(response.code, bodyString, "Failed to get usage stats")
    return gson.fromJson(bodyString, UsageStatsResponse::class.java)
}
