/*
 * Emails a gift card in the requested card language, naming the sender if one is given, by posting
 * to the URL-encoded card id under giftBase. Execution and parsing into a GiftCardResponse are
 * left to giftCall.
 */
package com.dalrinia.vpn.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

suspend fun ApiService.sendGiftCardEmail(
    id: String,
    email: String,
    cardLang: String,
    senderName: String?,
    token: String,
): GiftCardResponse = withContext(Dispatchers.IO) {
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val body = buildMap<String, String> {
        put("email", email)
        put("lang", cardLang)
        // A null or blank sender name is left out of the JSON entirely.
        if (!senderName.isNullOrBlank()) put("senderName", senderName)
    }
    giftCall(
        Request.Builder()
            .url("$giftBase/$encodedId/send-email?lang=${giftLang()}")
            .header("Authorization", "Bearer $token")
            .post(gson.toJson(body).toRequestBody(JSON))
            .build(),
        GiftCardResponse::class.java,
    )
}
