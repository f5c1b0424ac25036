package com.dalrinia.vpn.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// -------------------- Gift Card Share API --------------------

/**
 * Requests a share of the gift card [id] on the gift service for the given
 * channels. A non-blank message is cut to 140 characters; a non-blank
 * `senderName` is sent along.
 */
suspend fun ApiService.shareGiftCard(
    id: String,
    channels: List<String>,
    cardLang: String,
    message: String?,
    senderName: String?,
    token: String
): GiftCardShareResponse = withContext(Dispatchers.IO) {
    // The id is part of the URL path, so it is encoded. For example, "a/b" becomes "a%2Fb".
    val encodedId = java.net.URLEncoder.encode(id, "UTF-8")
    val payload = mutableMapOf<String, Any>("channels" to channels, "lang" to cardLang)
    // A blank message is left out entirely. Otherwise the first 140 UTF-16 chars are kept, with no
    // trimming.
    if (!message.isNullOrBlank()) payload["message"] = message.take(140)
    // A blank name is left out rather than sent empty.
    if (!senderName.isNullOrBlank()) payload["senderName"] = senderName
    val body = gson.toJson(payload).toRequestBody(this@shareGiftCard.JSON)
    val request = Request.Builder()
        .url("$giftBase/$encodedId/share?lang=${giftLang()}")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    giftCall(request, GiftCardShareResponse::class.java)
}
