/*
 * Attaches the client's public IP header when one is known, sends the request, and reports each
 * non-success response to Analytics as an error_api event with its path and status. Exceptions
 * from the analytics call are caught, so logging does not change the response that is returned.
 */
package com.dalrinia.vpn.subscription

import app.core.AnalyticsLogger
import com.dalrinia.vpn.handler.ClientPublicIP
import com.google.firebase.analytics.ktx.ParametersBuilder
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that logs API error responses to Firebase Analytics error_api event.
 */
class ErrorLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // With no known IP, the original request goes through unchanged.
        val req = ClientPublicIP.getIp()?.let {
            originalRequest
                .newBuilder()
                .header("X-Client-Public-IP", it)
                .build()
        } ?: originalRequest

        val response = chain.proceed(req)

        if (!response.isSuccessful) {
            // Only the encoded path is logged, without host or query.
            val endpoint = req.url.encodedPath
            try {
                val analytics = AnalyticsLogger.getAnalytics()
                val builder = ParametersBuilder()
                builder.param("endpoint", endpoint)
                // The status code is widened to Long for the analytics parameter.
                builder.param("status_code", response.code.toLong())
                analytics.logEvent("error_api", builder.bundle)
            } catch (e: Exception) {
                // Analytics failures are ignored
            }
        }

        return response
    }
}
