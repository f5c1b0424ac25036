/*
 * Starts a subscription payment on the backend and returns the parsed creation result. Plan,
 * period and payment method go into a nested metadata map. An optional idempotency key is both
 * stored in that metadata and marked on the request with the IdempotentRequest tag. forceDirect
 * picks directClient over the shared client, and error replies are handed to httpExceptionFor
 * together with the raw body.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.JSON
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.directClient
import com.dalrinia.vpn.subscription.ApiService.gson
import com.dalrinia.vpn.subscription.ApiService.httpExceptionFor
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun createPaywallPaymentRequest(
            planType: String,
            period: String,
            method: String,
            idempotencyKey: String? = null,
            promoCode: String? = null,
            token: String,
            forceDirect: Boolean
        ): PaymentCreateResponse {
            // The method string is sent twice: once as the top-level method and once as metadata
            // button.
            val metadata = mutableMapOf<String, Any>("planType" to planType, "period" to period, "button" to method)
            if (!idempotencyKey.isNullOrBlank()) metadata["idempotencyKey"] = idempotencyKey
            val payload = mutableMapOf<String, Any>(
                "method" to method,
                "type" to "subscription",
                "metadata" to metadata
            )
            // Blank promo codes are dropped, so "  " sends no promoCode field at all.
            if (!promoCode.isNullOrBlank()) payload["promoCode"] = promoCode
            val body = gson.toJson(payload).toRequestBody(JSON)
            val requestBuilder = Request.Builder()
                .url("$BASE_URL/payments/create")
                .header("Authorization", "Bearer $token")
                .post(body)
            // This uses the same blank check as the metadata entry, so the tag and the metadata
            // idempotencyKey field are always present together or absent together.
            if (!idempotencyKey.isNullOrBlank()) {
                requestBuilder.tag(IdempotentRequest::class.java, IdempotentRequest.INSTANCE)
            }
            val request = requestBuilder.build()
            val httpClient = if (forceDirect) directClient else client
            val response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request))
            val responseBody = response.body?.string() ?: throw Exception("Empty response")
            if (!response.isSuccessful) {
                throw httpExceptionFor(response.code, responseBody, "Failed to create payment")
            }
            return gson.fromJson(responseBody, PaymentCreateResponse::class.java)
        }
