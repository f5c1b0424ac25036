/*
 * Fetches the subscription limit state with a bearer token and parses it into LimitStateResponse,
 * throwing "Empty response" when there is no body and the error from httpExceptionFor on a non-2xx
 * status.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

suspend fun ApiService.getLimitState(
    token: String,
    viaLimitedTunnel: Boolean
): LimitStateResponse {
    // When viaLimitedTunnel is true, the call goes through limitedDirectIpClient, built from the
    // backend direct IP that NetworkPolicyStore holds, instead of the shared client.
    val httpClient =
        if (viaLimitedTunnel) limitedDirectIpClient(NetworkPolicyStore.getBackendDirectIp()) else client
    val request =
        Request.Builder()
            .url("$BASE_URL/subscription/limit-state")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

    val response = httpClient.newCall(request).execute()
    var responseBody: String? = null

    response.body?.let {
        responseBody = it.string()
    }

    if (responseBody != null) {
        if (!response.isSuccessful) {
            throw httpExceptionFor(
                response.code,
                responseBody,
                "Failed to get limit-state"
            )
        }
        return gson.fromJson(
            responseBody,
            LimitStateResponse::class.java
        )
    } else {
        throw Exception("Empty response")
    }
}
