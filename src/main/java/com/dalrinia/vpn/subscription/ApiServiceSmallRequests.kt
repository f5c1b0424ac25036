package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.dalrinia.vpn.subscription.ApiService.httpExceptionFor
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The small GET/POST calls behind the ApiService wrappers: same client, Bearer header (left out
 * without a token) and error mapping (HttpException from the error body) as the other requests.
 */
private fun <T> callApi(path: String, token: String?, body: Any?, type: Class<T>, fallback: String): T {
    val builder = Request.Builder().url("$BASE_URL$path")
    if (token != null) builder.header("Authorization", "Bearer $token")
    if (body != null) builder.post(gson.toJson(body).toRequestBody(JSON)) else builder.get()
    val response = FirebasePerfOkHttpClient.execute(client.newCall(builder.build()))
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) throw httpExceptionFor(response.code, responseBody, fallback)
    return gson.fromJson(responseBody, type)
}

private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

suspend fun getBypassSettingsRequest(token: String?): BypassSettingsResponse =
    callApi("/vpn/bypass-settings", token, null, BypassSettingsResponse::class.java, "Failed to load bypass settings")

suspend fun getBypassZonesRequest(token: String?): BypassZonesResponse =
    callApi("/vpn/bypass-zones", token, null, BypassZonesResponse::class.java, "Failed to load bypass zones")

suspend fun getCardsRequest(email: String?, token: String?): CardsResponse =
    callApi("/cards" + (if (email.isNullOrBlank()) "" else "?email=" + enc(email)), token, null, CardsResponse::class.java, "Failed to load cards")

suspend fun getDailyTrafficRequest(days: Int, token: String?): DailyTrafficResponse =
    callApi("/vpn/daily-traffic?days=$days", token, null, DailyTrafficResponse::class.java, "Failed to load daily traffic")

suspend fun getCabinetLinksRequest(token: String?): CabinetLinksResponse =
    callApi("/cabinet-links", token, null, CabinetLinksResponse::class.java, "Failed to load cabinet links")

suspend fun forgotPasswordRequest(email: String?): SimpleResponse =
    callApi("/auth/forgot-password", null, mapOf("email" to email), SimpleResponse::class.java, "Failed to send reset link")

suspend fun generateGoogleLinkCodeRequest(token: String?): GoogleLinkCodeResponse =
    callApi("/auth/google-link-code", token, emptyMap<String, Any>(), GoogleLinkCodeResponse::class.java, "Failed to generate link code")

suspend fun generateQrTokenRequest(token: String?): QrGenerateResponse =
    callApi("/auth/qr/generate", token, emptyMap<String, Any>(), QrGenerateResponse::class.java, "Failed to generate QR token")

/** A null section or language is left out, and the server picks its default. */
suspend fun generateWebCabinetLinkRequest(token: String?, section: String?, lang: String?): WebLinkResponse =
    callApi("/auth/web-link", token, mapOf("section" to section, "lang" to lang).filterValues { it != null },
        WebLinkResponse::class.java, "Failed to generate web link")

suspend fun postLifecyclePushAckRequest(deliveryId: String, token: String): SimpleResponse =
    callApi("/lifecycle/push-ack", token, mapOf("deliveryId" to deliveryId), SimpleResponse::class.java, "Push ack failed")

suspend fun postPaymentFunnelEventsRequest(events: List<PaymentFunnelEvent>, token: String): SimpleResponse =
    callApi("/payments/funnel", token, mapOf("events" to events), SimpleResponse::class.java, "Funnel report failed")

suspend fun postScreenShownRequest(ackKey: String, token: String): SimpleResponse =
    callApi("/lifecycle/screen-shown", token, mapOf("ackKey" to ackKey), SimpleResponse::class.java, "Screen report failed")

suspend fun postWinbackResponseRequest(response: String, token: String): SimpleResponse =
    callApi("/lifecycle/winback", token, mapOf("response" to response), SimpleResponse::class.java, "Winback report failed")
