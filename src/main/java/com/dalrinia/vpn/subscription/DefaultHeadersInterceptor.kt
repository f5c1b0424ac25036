/*
 * Fills in default headers on outgoing requests without overriding any the caller already set.
 */
package com.dalrinia.vpn.subscription

import okhttp3.Interceptor
import okhttp3.Response

class DefaultHeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val needUserAgent = request.header("User-Agent") == null
        val needAppVersion = request.header("X-App-Version") == null
        // Read once, so the null check and the later !! see the same value.
        val deviceId = ApiService.deviceId
        // The device id header is skipped while ApiService.deviceId is null.
        val needDeviceId = deviceId != null && request.header("X-Device-Id") == null
        val needSource = request.header("X-ASMO-Source") == null
        // When all four headers are present, the request is passed on as is and no copy is built.
        if (!needUserAgent && !needAppVersion && !needDeviceId && !needSource) return chain.proceed(request)
        val newRequest = request.newBuilder().apply {
            if (needUserAgent) header("User-Agent", "DALRINIA-Android/3.0.9")
            if (needAppVersion) header("X-App-Version", "3.0.9")
            if (needDeviceId) header("X-Device-Id", deviceId!!)
            if (needSource) header("X-ASMO-Source", ApiService.processSource)
        }.build()
        return chain.proceed(newRequest)
    }
}
