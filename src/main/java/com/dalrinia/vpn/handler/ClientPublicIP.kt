package com.dalrinia.vpn.handler

import android.util.Log
import app.core.ApiEndpoints
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The device's public IP, learned directly (not through the tunnel) and sent as X-Client-Public-IP. */
object ClientPublicIP {
    private const val TAG = "ClientPublicIP"
    private const val IP_INFO_URL = "https://app.vendor.example/ip-info"
    private const val MAX_AGE_MS = 30 * 60_000L

    /** A client that goes straight out, not through the VPN's local proxy. */
    val directClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .proxy(java.net.Proxy.NO_PROXY)
            .build()
    }

    @Volatile
    @get:JvmName("currentIp")
    var ip: String? = null
        private set

    @Volatile
    private var detectedAt = 0L

    fun getIp(): String? = ip

    suspend fun detectIfNeeded() {
        if (ip != null && System.currentTimeMillis() - detectedAt < MAX_AGE_MS) return
        forceDetect()
    }

    suspend fun forceDetect() = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(ApiEndpoints.hostUrl(IP_INFO_URL)).get().build()
            directClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body.isNullOrBlank()) return@use
                val json = JsonParser.parseString(body).asJsonObject
                val found = (json.get("ip") ?: json.get("query"))?.takeIf { it.isJsonPrimitive }?.asString
                if (!found.isNullOrBlank()) {
                    ip = found
                    detectedAt = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "detect failed: ${e.message}")
        }
    }
}
