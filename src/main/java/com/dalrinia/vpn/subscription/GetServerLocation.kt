/*
 * Looks up location data for a server by name and returns null instead of throwing whenever no
 * result can be had: a non-2xx status, a missing body or any exception.
 */
package com.dalrinia.vpn.subscription

import java.net.URLEncoder
import okhttp3.Request

suspend fun ApiService.getServerLocation(
    serverName: String
): ServerLocationResponse? {
    return try {
        // The name is form-encoded, so "New York" is sent as name=New+York.
        val encodedName =
            URLEncoder.encode(
                serverName,
                "UTF-8"
            )
        val request =
            Request.Builder()
                .url("$BASE_URL/vpn/server-location?name=$encodedName")
                .get()
                .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()
        if (body != null && response.isSuccessful) {
            gson.fromJson(
                body,
                ServerLocationResponse::class.java
            )
        } else null
    } catch (e: Exception) {
        null
    }
}
