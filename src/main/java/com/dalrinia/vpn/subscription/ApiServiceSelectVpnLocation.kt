/*
 * Asks the server to switch the VPN location, optionally within a named group, and reports
 * failures as a VpnLocationSelectResponse instead of throwing. Network errors, empty bodies and
 * unparseable replies each map to a response value. The call runs on the IO dispatcher with its
 * own 8-second timeout. Whenever an HTTP response arrived, the returned httpStatus comes from that
 * response.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

suspend fun ApiService.selectVpnLocation(
    token: String,
    locationId: Int?,
    group: String?
): VpnLocationSelectResponse {
    return withContext(Dispatchers.IO) {
        try {
            // Null or blank groups are dropped, so the "group" key is left out of the map, while
            // locationId is put even when it is null.
            val normalizedGroup = group?.takeIf { !it.isNullOrBlank() }
            val json = gson.toJson(
                buildMap<String, Any?> {
                    put("locationId", locationId)
                    if (normalizedGroup != null) put("group", normalizedGroup)
                }
            )
            val requestBuilder = Request.Builder()
                .url(BASE_URL + "/vpn/location")
                .header("Authorization", "Bearer $token")

            val request = requestBuilder
                .post(json.toRequestBody(JSON))
                .build()

            // A client derived through newBuilder gets an 8-second callTimeout that bounds the
            // whole call, without changing the shared client.
            val response = FirebasePerfOkHttpClient.execute(
                client.newBuilder()
                    .callTimeout(8, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
            )
            val body = response.body?.string()
            if (body == null) {
                return@withContext VpnLocationSelectResponse(
                    success = false,
                    httpStatus = response.code,
                    error = "empty-response"
                )
            }

            // A malformed body gives null here instead of throwing, so the fallback below can
            // still report the status.
            val parsed = try {
                gson.fromJson(body, VpnLocationSelectResponse::class.java)
            } catch (e: Exception) {
                null
            }

            if (parsed != null) {
                // The HTTP code always replaces any httpStatus the body carried.
                return@withContext parsed.copy(httpStatus = response.code)
            }

            // Body could not be parsed: report the HTTP outcome instead
            VpnLocationSelectResponse(
                success = response.isSuccessful,
                httpStatus = response.code,
                error = if (response.isSuccessful) null else "http-${response.code}"
            )
        } catch (e: Exception) {
            Log.e("ApiService", "selectVpnLocation failed", e)
            // No httpStatus is set here, and the error is "network" when the exception has none.
            VpnLocationSelectResponse(success = false, error = e.message ?: "network")
        }
    }
}
