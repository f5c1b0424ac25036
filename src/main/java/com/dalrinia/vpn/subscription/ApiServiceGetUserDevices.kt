/*
 * Fetches the user's device list with a bearer-token GET and decodes the JSON body into
 * UserDevicesResponse.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

internal suspend fun ApiService.getUserDevices(token: String): UserDevicesResponse {
    val request =
        Request.Builder()
            .url("$BASE_URL/user/devices")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

    val response = client.newCall(request).execute()
    // A null body throws here whatever the status code, before any HTTP error is raised.
    val bodyString = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) throw httpExceptionFor(response.code, bodyString, "Failed to fetch devices")

    return gson.fromJson(bodyString, UserDevicesResponse::class.java)
}
