/*
 * Fetches gift notices in the giftLang() language and leaves sending and parsing to
 * ApiService.giftCall.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Request

/**
 * GET {giftBase}/notices（语言取 [ApiService.giftLang]）。
 */
suspend fun ApiService.getGiftNotices(token: String): GiftNoticesResponse {
    // The language is put into the query exactly as giftLang() returns it.
    val lang = ApiService.giftLang()
    val request =
        Request.Builder()
            .url("${ApiService.giftBase}/notices?lang=$lang")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
    return ApiService.giftCall(request, GiftNoticesResponse::class.java)
}
