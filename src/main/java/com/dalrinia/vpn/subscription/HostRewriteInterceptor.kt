/*
 * Sends requests aimed at the main API host to the bootstrap host unless the stored credentials
 * are marked dirty. Before each call it records a route-stats update for the credential host.
 */
package com.dalrinia.vpn.subscription

import app.core.ApiProxyRouteStats
import app.core.ProxyStateChange
import app.core.getCredentials
import okhttp3.Interceptor
import okhttp3.Response

class HostRewriteInterceptor : Interceptor {

    private fun markFailure(host: String?) {
        ApiProxyRouteStats.updateBucket(ProxyStateChange(host, 0))
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val creds = getCredentials()
        markFailure(creds?.host as String?)

        // Null credentials count as not dirty, so the rewrite can still apply.
        val shouldUseFallback = if (creds?.dirty == true) false
        else request.url.host.equals(ApiService.API_HOST, ignoreCase = true)

        // Only the host is replaced; path and query stay. No copy is built when the host already
        // matches the bootstrap host.
        val rewritten = if (shouldUseFallback && ApiService.K3_BOOTSTRAP_HOST != request.url.host) {
            request.newBuilder()
                .url(request.url.newBuilder().host(ApiService.K3_BOOTSTRAP_HOST).build())
                .build()
        } else request

        return chain.proceed(rewritten)
    }
}
