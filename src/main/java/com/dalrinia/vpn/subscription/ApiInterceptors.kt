package com.dalrinia.vpn.subscription

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/** Sets the app's User-Agent on every API call. */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", "DALRINIA-Android/3.0.9").build())
}

/** Adds the device model header. */
class DeviceModelHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-Device-Model", Build.MODEL ?: "").build())
}

/** The API host override for Tor mode; no override is configured, so calls pass through. */
class TorApiOverrideInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
