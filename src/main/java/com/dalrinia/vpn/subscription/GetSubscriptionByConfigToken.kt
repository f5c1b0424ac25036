/*
 * Finds the subscription that owns a config token by POSTing the token as JSON with no auth
 * header, and returns the parsed response or null.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.getSubscriptionByConfigToken(configToken: String): ConfigOwnerSubscriptionResponse? {
    return try {
        // Gson turns the one-entry map into a body such as {"configToken":"abc"}.
        val jsonObject = gson.toJson(
            mapOf(
                "configToken" to configToken
            )
        )

        val request =
            Request
                .Builder()
                .url("$BASE_URL/subscription/by-config-token")
                .post(jsonObject.toRequestBody("application/json".toMediaType()))
                .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()
        if (body != null && response.isSuccessful) {
            gson.fromJson(body, ConfigOwnerSubscriptionResponse::class.java)
        } else {
            null
        }
    } catch (e: Exception) {
        // Thrown exceptions are logged under the ApiService tag before null is returned. A non-2xx
        // status or a missing body returns null above without any log entry.
        Log.e("ApiService", "Error getting subscription by config token", e)
        null
    }
}
