/*
 * Requests the caller's active gift cards from giftBase in the language giftLang() gives, and
 * leaves sending, errors and parsing to giftCall.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

suspend fun ApiService.getMyGiftCards(
    token: String
): GiftCardsMineResponse {
    val request =
        Request.Builder()
            .url("$giftBase/mine?scope=active&lang=${giftLang()}")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

    return giftCall(
        request,
        GiftCardsMineResponse::class.java
    )
}
