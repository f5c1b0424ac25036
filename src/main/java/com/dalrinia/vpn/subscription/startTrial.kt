/*
 * Starts a trial for a plan over the subscription API and turns the outcome into manager state and
 * callbacks. startTrial posts the plan id, maps a failed status to HttpException and clears the
 * subscription cache once the response parses. startTrialFlow calls it, publishes an Active trial
 * state on success and sends every failure through one catch.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import app.core.LogHelper
import app.core.StringFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.startTrial(planId: Int, token: String): TrialResponse = withContext(Dispatchers.IO) {
    val json = gson.toJson(mapOf("planId" to planId))
    val body = json.toRequestBody(this@startTrial.JSON)

    val request = LogHelper.requestBuilder(BASE_URL, "/subscription/trial/start", Request.Builder())
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()

    val response = LogHelper.execute(this@startTrial, request)
    val responseBody = response.body?.string() ?: throw Exception("Empty response")
    if (!response.isSuccessful) {
        // If the error body is not valid ErrorResponse JSON, a message built from the status code
        // stands in, so the HttpException still carries text.
        val error = try { gson.fromJson(responseBody, ErrorResponse::class.java) } catch (e: Exception) { ErrorResponse(error = StringFormatter.prefixed(response.code, "Request failed: ")) }
        throw HttpException(response.code, error.error, error.code)
    }
    gson.fromJson(responseBody, TrialResponse::class.java).also {
        invalidateSubscriptionCache()
    }
}

internal suspend fun SubscriptionManager.startTrialFlow(
        token: String,
        planId: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val response = ApiService.startTrial(planId, token)
            // A parsed response with success false is turned into an exception so it takes the
            // same logging and onError path as network or HTTP failures.
            if (response.success) {
                _subscriptionState.value = SubscriptionState.Active(
                    subscriptionType = "trial",
                    subscriptionName = response.subscription?.plan?.name,
                    expiresAt = response.subscription?.trialEndsAt
                )
                onSuccess()
            } else {
                throw Exception("Failed to start trial")
            }
        } catch (e: Exception) {
            Log.e("SubscriptionManager", "Failed to start trial", e)
            // e.message may be null here, so _error can become null, while onError always gets the
            // fallback text.
            _error.value = e.message
            onError(e.message ?: "Failed to start trial")
        } finally {
            // The loading flag is cleared on success and failure alike.
            _isLoading.value = false
        }
}
