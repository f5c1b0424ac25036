/*
 * Previews what a gift-card code grants by posting it as JSON to the preview endpoint in the
 * current language. If giftCall throws a GiftCardApiException whose HTTP code and error code pass
 * the fallback check, the preview is retried once as a GET with the code in the path. Any other
 * failure reaches the caller.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.giftBase
import com.dalrinia.vpn.subscription.ApiService.giftCall
import com.dalrinia.vpn.subscription.ApiService.giftLang
import com.dalrinia.vpn.subscription.ApiService.gson
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

internal suspend fun ApiService.previewGiftCard(code: String, token: String?): GiftCardPreviewResponse {
    val body = gson.toJson(mapOf("code" to code)).toRequestBody(JSON)
    val builder = Request.Builder()
        .url("$giftBase/preview?lang=${giftLang()}")
        .post(body)
        .tag(IdempotentRequest::class.java, IdempotentRequest.INSTANCE)
    // A null or blank token leaves the header off, so the preview is sent without credentials.
    if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
    return try {
        giftCall(builder.build(), GiftCardPreviewResponse::class.java)
    } catch (e: GiftCardApiException) {
        if (!GiftCardModelsKt.giftPreviewNeedsGetFallback(e.httpCode, e.errorCode)) throw e
        // Fall back to a GET request with the code in the path
        val encodedCode = URLEncoder.encode(code, "UTF-8")
        val getBuilder = Request.Builder()
            .url("$giftBase/preview/$encodedCode?lang=${giftLang()}")
            .get()
        if (!token.isNullOrBlank()) getBuilder.header("Authorization", "Bearer $token")
        giftCall(getBuilder.build(), GiftCardPreviewResponse::class.java)
    }
}
