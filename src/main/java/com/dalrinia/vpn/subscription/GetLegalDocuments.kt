/*
 * Fetches legal documents for a language without authentication. It throws on an absent body or a
 * non-2xx status, and otherwise returns the parsed response.
 */
package com.dalrinia.vpn.subscription

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

suspend fun ApiService.getLegalDocuments(lang: String): LegalDocumentsResponse {
    val request =
        Request.Builder()
            .url("${ApiService.BASE_URL}/legal?lang=$lang")
            .get()
            .build()

    val response = FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request))
    // The absent-body check runs first, so a failure with no body reports "Empty response" instead
    // of the status code.
    val responseBody = response.body?.string() ?: throw Exception("Empty response")

    if (!response.isSuccessful) {
        // This error carries only the status code, without the body.
        throw Exception("Failed to get legal documents: ${response.code}")
    }

    return ApiService.gson.fromJson(responseBody, LegalDocumentsResponse::class.java)
}
