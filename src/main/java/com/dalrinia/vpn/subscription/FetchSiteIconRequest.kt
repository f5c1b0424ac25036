package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.readNBytesCompat
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

/**
 * Returns null for a 404, a missing body or an icon over 512 KiB. Other non-2xx statuses throw.
 */
suspend fun fetchSiteIconRequest(url: String, token: String?): ByteArray? {
            val request = Request.Builder().url(url).get().apply {
                if (token != null) header("Authorization", "Bearer $token")
            }.build()
            // use closes the response on every return path, including the early nulls.
            FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                if (response.code == 404) return null
                if (!response.isSuccessful) throw Exception("Site icon: ${response.code}")
                val body = response.body ?: return null
                // Skip bodies that declare more than the 512 KiB cap.
                if (body.contentLength() > 524_288L) return null
                // Hard cap on actual bytes read — contentLength() may be -1 or lie via chunked encoding.
                val data = body.byteStream().use { stream ->
                    readNBytesCompat(stream, 524_289)
                }
                // One byte past the cap is read so oversize bodies show up. Reading 524,289 bytes
                // means the body exceeded 524,288 and is dropped.
                if (data.size > 524_288) return null
                return data
            }
        }
