/*
 * Deletes the signed-in user's account through a DELETE request, optionally confirming that an
 * active paid subscription may be dropped. A 409 reply whose JSON error is
 * active_paid_subscription becomes a PaidSubscriptionBlockException holding the parsed reply. Any
 * other failure becomes an HttpException built from the parsed error body.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.gson
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

suspend fun deleteAccountRequest(authToken: String, confirmPaidSubscription: Boolean): SimpleResponse {
            val url = buildString {
                append("$BASE_URL/user/account")
                if (confirmPaidSubscription) append("?confirmPaidSubscription=true")
            }
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $authToken")
                .delete()
                .build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val body = response.body?.string() ?: throw Exception("Empty response")
            // Any other 409 body, or one that fails to parse, falls through to the generic error
            // path below.
            if (response.code == 409) {
                val blocked = try { gson.fromJson(body, PaidSubscriptionBlockResponse::class.java) } catch (e: Exception) { null }
                if (blocked != null && blocked.error == "active_paid_subscription") {
                    throw PaidSubscriptionBlockException(blocked)
                }
            }
            if (!response.isSuccessful) {
                // An unparsable or empty error body yields a message built from the status, e.g.
                // "Request failed: 500".
                val errResp = try { gson.fromJson(body, ErrorResponse::class.java) ?: ErrorResponse("Request failed: ${response.code}") } catch (e: Exception) {
                    ErrorResponse("Request failed: ${response.code}")
                }
                throw HttpException(response.code, errResp.error, errResp.code)
            }
            return gson.fromJson(body, SimpleResponse::class.java)
        }
