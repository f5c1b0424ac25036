/*
 * Updates the user's profile with an authenticated PUT whose JSON holds only the fields passed as
 * non-null, and returns the parsed UserProfileResponse.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// -------------------- Profile --------------------

suspend fun ApiService.updateUserProfile(
    username: String?,
    firstName: String?,
    lastName: String?,
    email: String?,
    authToken: String
): UserProfileResponse = withContext(Dispatchers.IO) {
    // Null arguments are left out rather than sent as nulls, so fields that are not passed are not
    // part of the request. When every field is null, the body is an empty JSON object.
    val body = mutableMapOf<String, String>()
    if (username != null) body["username"] = username
    if (firstName != null) body["firstName"] = firstName
    if (lastName != null) body["lastName"] = lastName
    if (email != null) body["email"] = email
    val request = LogHelper.requestBuilder(BASE_URL, "/user/profile", Request.Builder())
        .header("Authorization", "Bearer $authToken")
        .put(gson.toJson(body).toRequestBody("application/json".toMediaType()))
        .build()
    val response = LogHelper.execute(this@updateUserProfile, request)
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        // Any non-2xx status goes to httpExceptionFor along with the raw body text.
        throw httpExceptionFor(response.code, responseBody, "Failed to update profile")
    }
    gson.fromJson(responseBody, UserProfileResponse::class.java)
}
