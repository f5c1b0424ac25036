/*
 * Sends a PUT to the account service's protection endpoint with the date string plus whichever of
 * the three toggles are non-null. It returns the parsed ProtectionResponse, and the work runs on
 * the IO dispatcher.
 */
package com.dalrinia.vpn.subscription

import app.core.ApiEndpoints
import app.core.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Update any subset of account-wide protection toggles (ads / trackers / adult). */
suspend fun ApiService.setProtection(
    today: String,
    ads: Boolean?,
    trackers: Boolean?,
    adult: Boolean?,
    authToken: String
): ProtectionResponse = withContext(Dispatchers.IO) {
    // Build the JSON body manually so only the toggles that were passed
    // are serialised; "today" is always present.
    val payload = mutableMapOf<String, Any>("today" to today)
    if (ads != null) payload["ads"] = ads
    if (trackers != null) payload["trackers"] = trackers
    if (adult != null) payload["adult"] = adult
    // The map always holds "today", so a size of one means every toggle was null. In that case the
    // call fails before any request is built.
    if (payload.size <= 1) throw IllegalArgumentException("setProtection: nothing to change")
    val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
    val request = LogHelper.requestBuilder(ApiEndpoints.accountBaseUrl(), "/account/protection", Request.Builder())
        .header("Authorization", "Bearer $authToken")
        .put(body)
        .build()
    val response = LogHelper.execute(this@setProtection, request)
    val bodyText = response.body?.string() ?: throw Exception("Empty response")
    // The body is read before the status check so that an error response can hand its text to
    // httpExceptionFor.
    if (!response.isSuccessful) {
        throw httpExceptionFor(response.code, bodyText, "Failed to save protection")
    }
    gson.fromJson(bodyText, ProtectionResponse::class.java)
}
