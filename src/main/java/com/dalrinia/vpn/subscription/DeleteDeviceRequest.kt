/*
 * Removes one of the user's devices by id with an authorized DELETE and returns the parsed reply.
 * The id is inserted into the path as is, and any non-2xx status is turned into an exception by
 * httpExceptionFor with the response body.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.dalrinia.vpn.subscription.ApiService.httpExceptionFor
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

suspend fun deleteDeviceRequest(id: String, token: String): SimpleResponse {
            val request = Request.Builder()
                .url("$BASE_URL/user/devices/$id")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val body = response.body?.string() ?: throw Exception("Empty response")
            if (!response.isSuccessful) {
                throw httpExceptionFor(response.code, body, "Failed to remove device")
            }
            return gson.fromJson(body, SimpleResponse::class.java)
        }
