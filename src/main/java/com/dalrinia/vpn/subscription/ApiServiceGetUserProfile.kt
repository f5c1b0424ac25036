/*
 * Fetches the user profile with a bearer-token GET and decodes the JSON body into
 * UserProfileResponse.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

internal suspend fun ApiService.getUserProfile(authToken: String): UserProfileResponse {
    val request = Request.Builder()
        .url("$BASE_URL/user/profile")
        .header("Authorization", "Bearer $authToken")
        .get()
        .build()

    val response = client.newCall(request).execute()
    val bodyString = response.body?.string() ?: throw Exception("Empty response")
    // Non-success codes throw with the already-read body text; success bodies go straight to Gson.
    if (!response.isSuccessful) throw httpExceptionFor(response.code, bodyString, "Failed to get profile")

    return gson.fromJson(bodyString, UserProfileResponse::class.java)
}
