/*
 * Sends this device's details to the device registration endpoint under the bearer token: its FCM
 * token, platform, app and OS versions, model, language, app id and permission flag, plus the
 * shared supportsLimitedState value. An error reply becomes an HttpException, and a success is
 * parsed as a DeviceRegistrationResponse.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.dalrinia.vpn.subscription.ApiService.supportsLimitedState
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiService.registerDevice(
    fcmToken: String?,
    platform: String,
    appVersion: String,
    deviceModel: String,
    osVersion: String,
    language: String,
    appId: String,
    permissionGranted: Boolean,
    authToken: String
): DeviceRegistrationResponse {
    // Unlike the other payloads here, fcmToken goes into the map even when it is null, so whether
    // the key appears depends on how the shared gson handles null map values.
    val json = gson.toJson(mapOf(
        "fcmToken" to fcmToken,
        "platform" to platform,
        "appVersion" to appVersion,
        "deviceModel" to deviceModel,
        "osVersion" to osVersion,
        "language" to language,
        "appId" to appId,
        "permissionGranted" to permissionGranted,
        "supportsLimitedState" to supportsLimitedState,
    ))
    val body = json.toRequestBody(JSON)
    val request = Request.Builder()
        .url("$BASE_URL/device/register")
        .header("Authorization", "Bearer $authToken")
        .post(body)
        .build()
    val response = client.newCall(request).execute()
    val responseBody = response.body?.string() ?: throw Exception("Empty response")

    if (!response.isSuccessful) {
        // Whether Gson returns null or throws on the error body, the message falls back to Request
        // failed with the status code.
        val err = try {
            gson.fromJson(responseBody, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (_: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        throw HttpException(response.code, err.error, err.code)
    }

    return gson.fromJson(responseBody, DeviceRegistrationResponse::class.java)
}
