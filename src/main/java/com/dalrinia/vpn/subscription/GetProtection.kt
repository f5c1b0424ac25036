/*
 * Loads the account protection data for a given day with a bearer token and parses it into
 * ProtectionResponse, throwing on an empty body or, through httpExceptionFor, on a non-2xx status.
 */
package com.dalrinia.vpn.subscription

import app.core.StringTable
import okhttp3.Request

suspend fun ApiService.getProtection(today: String, authToken: String): ProtectionResponse {
    // The base comes from StringTable.getValueE() rather than BASE_URL, and today is appended
    // without encoding.
    val cacheBustedUrl = StringTable.getValueE() + "/account/protection?today=" + today
    
    val request = Request.Builder()
        .url(cacheBustedUrl)
        .header("Authorization", "Bearer $authToken")
        .get()
        .build()

    val response = client.newCall(request).execute()
    val responseBody = response.body?.string()

    if (responseBody != null) {
        if (!response.isSuccessful) {
            throw httpExceptionFor(response.code, responseBody, "Failed to load protection")
        }
        val data = gson.fromJson(responseBody, ProtectionResponse::class.java)
        return data
    } else {
        throw Exception("Empty response")
    }
}
