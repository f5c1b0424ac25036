/*
 * Fetches diagnostic targets and never throws: any Exception becomes (0, null), so a code of 0
 * means no HTTP status was received.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

/**
 * GET /diagnostics/targets。
 *
 * 失败软处理：返回 `(0, null)`。仅在成功时读 body 并关闭 Response；status != 200 时记日志。
 */
suspend fun getDiagnosticTargetsRequest(token: String): Pair<Int, String?> =
    try {
        val request =
            Request.Builder()
                .url(ApiService.BASE_URL + "/diagnostics/targets")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
        // use closes the Response once the block returns.
        FirebasePerfOkHttpClient.execute(ApiService.client.newCall(request)).use { response ->
            val body = if (response.isSuccessful) response.body?.string() else null
            if (!response.isSuccessful) {
                Log.w("ApiService", "diagnostics targets: http ${response.code}")
            }
            response.code to body
        }
    } catch (e: Exception) {
        // Only the exception class name is logged, not its message.
        Log.w("ApiService", "diagnostics targets failed: ${e.javaClass.simpleName}")
        0 to null
    }
