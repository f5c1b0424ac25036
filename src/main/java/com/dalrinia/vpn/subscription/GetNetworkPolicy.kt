/*
 * Downloads the network policy without authentication, parses it and passes the same raw JSON on
 * to three places. The parsed object goes to NetworkPolicyStore, which getLimitState later reads
 * for the backend direct IP. ApiHostsDocument and VpnEntriesEmergency each parse the raw text
 * themselves.
 */
package com.dalrinia.vpn.subscription

import app.core.ApiHostsDocument
import app.core.VpnEntriesEmergency
import okhttp3.Request

suspend fun ApiService.getNetworkPolicy(): NetworkPolicyResponse {
    val request =
        Request.Builder()
            .url("$BASE_URL/network-policy")
            .get()
            .build()

    val response = client.newCall(request).execute()
    var responseBody: String? = null

    response.body?.let {
        responseBody = it.string()
    }

    if (responseBody != null) {
        if (!response.isSuccessful) {
            throw httpExceptionFor(
                response.code,
                responseBody,
                "Failed to get network-policy"
            )
        }

        val data =
            gson.fromJson(
                responseBody,
                NetworkPolicyResponse::class.java
            )

        NetworkPolicyStore.update(data!!)
        // Each apply step has its own runCatching, so an exception in one is swallowed and does
        // not stop the other or the return of data; the store update above is not guarded this
        // way.
        runCatching {
            ApiHostsDocument.applyPolicyJson(
                responseBody
            )
        }
        runCatching {
            VpnEntriesEmergency.applyPolicyFromJson(
                responseBody
            )
        }

        return data
    } else {
        throw Exception("Empty response")
    }
}
