/*
 * Asks the server to end all sessions for the bearer token and reports the outcome as a Boolean,
 * catching exceptions instead of passing them on.
 */
package com.dalrinia.vpn.subscription

import android.util.Log

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun logoutEverywhereRequest(token: String): Boolean {
    return try {
        val request = Request.Builder()
            .url("${ApiService.BASE_URL}/auth/logout-everywhere")
            .header("Authorization", "Bearer $token")
            .post("{}".toRequestBody(ApiService.JSON))
            .build()
        // use closes the response right after its status is read; a non-2xx status yields false.
        FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request)).use { it.isSuccessful }
    } catch (e: Exception) {
        // Any failure to build or send the request is logged and reported as false.
        Log.w("ApiService", "logoutEverywhere failed (non-fatal): ${e.message}")
        false
    }
}
