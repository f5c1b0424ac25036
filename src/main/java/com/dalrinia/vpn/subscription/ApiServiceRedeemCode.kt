/*
 * Attributes the signed-in account to an affiliate code and returns the server's
 * CodeRedeemResponse, whatever the HTTP status.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiService.redeemCode(code: String, token: String): CodeRedeemResponse {
    val json = gson.toJson(mapOf("affiliateCode" to code))
    val body = json.toRequestBody(JSON)
    val req = Request.Builder()
        .url("$BASE_URL/affiliate/attribute")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    val resp = client.newCall(req).execute()
    val text = resp.body?.string() ?: throw Exception("Empty response")
    // The body is parsed before the status is checked, so an error reply in the expected shape is
    // returned rather than thrown. Only an unparseable body reaches the status check.
    return try {
        gson.fromJson(text, CodeRedeemResponse::class.java)
    } catch (e: Exception) {
        if (!resp.isSuccessful) {
            CodeRedeemResponse(false, null, "Request failed: ${resp.code}", null)
        } else throw e
    }
}
