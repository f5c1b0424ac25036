/*
 * Asks the backend for IP information over the route in use at call time, and returns
 * IPInfoResponse, or null on any failure.
 */
package com.dalrinia.vpn.subscription

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Request

suspend fun ApiService.getTunneledIPInfo(): IPInfoResponse? {
    return try {
        val request =
            Request.Builder()
                .url("$BASE_URL/ip-info")
                .get()
                .build()

        // No pooled connections, so the request goes out over the current tunnel
        val freshClient =
            client
                .newBuilder()
                .connectionPool(
                    ConnectionPool(
                        0,
                        1,
                        TimeUnit.SECONDS
                    )
                ).build()

        // The pool keeps zero idle connections and evicts each after one idle second, so this call
        // opens its own connection. newBuilder copies the shared client's other settings and
        // leaves client itself unchanged.
        val response = freshClient.newCall(request).execute()
        val body = response.body?.string()
        if (body != null && response.isSuccessful) {
            gson.fromJson(body, IPInfoResponse::class.java)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}
