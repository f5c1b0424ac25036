/*
 * Redeems a gift-card code for the account behind the bearer token by posting it as JSON to the
 * redeem endpoint in the current language. Parsing the response and handling errors are left to
 * giftCall.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.giftBase
import com.dalrinia.vpn.subscription.ApiService.giftCall
import com.dalrinia.vpn.subscription.ApiService.giftLang
import com.dalrinia.vpn.subscription.ApiService.gson
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiService.redeemGiftCard(token: String, code: String): GiftCardRedeemResponse {
    val request = Request.Builder()
        .url("$giftBase/redeem?lang=${giftLang()}")
        .header("Authorization", "Bearer $token")
        .post(gson.toJson(mapOf("code" to code)).toRequestBody(JSON))
        .build()
    return giftCall(request, GiftCardRedeemResponse::class.java)
}
