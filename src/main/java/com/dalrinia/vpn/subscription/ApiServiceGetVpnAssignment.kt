/*
 * Asks the server for a VPN assignment, sending the currently applied value, its host and whether
 * the node was unreachable as optional query parameters. Instead of throwing, every outcome maps
 * to AssignmentOutcome: NotAvailable for 404 or 501, Failed for other error codes, a missing or
 * unparsable body and any exception, and Ok with the decoded response otherwise.
 */
package com.dalrinia.vpn.subscription

import app.core.LogHelper
import android.util.Log
import okhttp3.Request

internal suspend fun ApiService.getVpnAssignment(
    applied: String?,
    appliedHost: String?,
    nodeUnreachable: Boolean,
    token: String,
): AssignmentOutcome {
    return try {
        val urlBuilder = StringBuilder("$BASE_URL/vpn/assignment")
        val params = mutableListOf<String>()
        // Null or blank values are left out; URLEncoder form-encodes the rest, so applied "a b" is
        // sent as applied=a+b.
        if (!applied.isNullOrBlank()) params += "applied=${java.net.URLEncoder.encode(applied, "UTF-8")}"
        if (!appliedHost.isNullOrBlank()) params += "appliedHost=${java.net.URLEncoder.encode(appliedHost, "UTF-8")}"
        if (nodeUnreachable) params += "nodeUnreachable=1"
        // With no parameters the URL stays bare, with no trailing '?'.
        if (params.isNotEmpty()) urlBuilder.append("?").append(params.joinToString("&"))

        val request = Request.Builder()
            .url(urlBuilder.toString())
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            when {
                response.code == 404 || response.code == 501 -> AssignmentOutcome.NotAvailable
                !response.isSuccessful -> {
                    Log.w("ApiService", "getVpnAssignment http ${response.code}")
                    AssignmentOutcome.Failed
                }
                else -> {
                    val body = response.body?.string() ?: return@use AssignmentOutcome.Failed
                    val parsed = gson.fromJson(body, VpnAssignmentResponse::class.java)
                        ?: return@use AssignmentOutcome.Failed
                    AssignmentOutcome.Ok(parsed)
                }
            }
        }
    } catch (e: Exception) {
        LogHelper.logFailure(e, "getVpnAssignment failed: ", "ApiService")
        AssignmentOutcome.Failed
    }
}
