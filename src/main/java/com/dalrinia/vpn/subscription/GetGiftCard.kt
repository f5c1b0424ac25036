/*
 * Builds a gift-card URL under ApiService.giftBase with URL-encoded id, language and optional
 * sender name, then hands the request to ApiService.giftCall.
 */
package com.dalrinia.vpn.subscription

import java.net.URLEncoder
import okhttp3.Request

suspend fun ApiService.getGiftCard(
    id: String,
    lang: String?,
    senderName: String?,
    token: String,
): GiftCardResponse {
    val encodedToken = URLEncoder.encode(id, "UTF-8")
    // A null lang falls back to giftLang(), whose value is not passed through URLEncoder.
    val effectiveLang = lang?.let { URLEncoder.encode(it, "UTF-8") } ?: ApiService.giftLang()
    // A null or blank name omits the parameter; "Ann Lee" becomes &senderName=Ann+Lee.
    val namePart =
        senderName
            ?.takeIf { it.isNotBlank() }
            ?.let { "&senderName=${URLEncoder.encode(it, "UTF-8")}" }
            ?: ""

    val request =
        Request.Builder()
            .url("${ApiService.giftBase}/$encodedToken?lang=$effectiveLang$namePart")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
    return ApiService.giftCall(request, GiftCardResponse::class.java)
}
