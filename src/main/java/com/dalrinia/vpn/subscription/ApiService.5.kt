package com.dalrinia.vpn.subscription

import android.util.Log
import app.core.ApiProxyRouteStats
import core.LocalTrustTunnelProxy
import app.core.ProxyStateChange
import core.currentCredentials
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object ApiService {
    private val API_HOST: String = "api.service.example"

    internal val K3_BOOTSTRAP_HOST: String = "127.0.0.1:${LocalTrustTunnelProxyConfig.BUNDLED_TT_SOCKS_PORT}"

    /**
     * Built once when the object is initialised, with no proxy.
     */
    internal val directClient: OkHttpClient = createHttpClient(null)

    @Volatile private var bundledProxyClient: OkHttpClient? = null
    @Volatile private var bundledProxyCreds: String? = null
    @Volatile private var bundledProxyPort: Int = 0

    @Volatile var lastVpnLocationsHttpCode: Int = 0
        private set

    @Volatile var processSource: String? = null
        private set

    @Volatile var preferFastDirect: Boolean = false
        private set

    @Volatile var supportsLimitedState: Boolean = false
        private set

    /**
     * Same instance as directClient, so it never goes through the bundled proxy.
     */
    val sharedClient: OkHttpClient get() = directClient

    internal val telemetryClient: OkHttpClient get() = client

    /**
     * Each wrapper runs its blocking fetch on Dispatchers.IO so callers may use any dispatcher.
     */
    suspend fun getGiftCard(token: String, planId: String, recipient: String, message: String) =
        withContext(Dispatchers.IO) { fetchGiftCard(token, planId, recipient, message) }

    suspend fun getGiftNotices(token: String) =
        withContext(Dispatchers.IO) { fetchGiftNotices(token) }

    suspend fun getIPInfo() =
        withContext(Dispatchers.IO) { fetchIPInfo() }

    suspend fun getIPInfoForServer(serverAddress: String) =
        withContext(Dispatchers.IO) { fetchIPInfoForServer(serverAddress) }

    suspend fun getLegalDocuments(language: String) =
        withContext(Dispatchers.IO) { fetchLegalDocuments(language) }

    suspend fun getLifecycleNext(token: String, stage: String, screenId: String) =
        withContext(Dispatchers.IO) { fetchLifecycleNext(token, stage, screenId) }

    suspend fun getLifecycleScreens(token: String, stage: String) =
        withContext(Dispatchers.IO) { fetchLifecycleScreens(token, stage) }

    suspend fun getLimitState(token: String, limitedState: Boolean) =
        withContext(Dispatchers.IO) { fetchLimitState(token, limitedState) }

    suspend fun getMyGiftCards(token: String) =
        withContext(Dispatchers.IO) { fetchMyGiftCards(token) }

    suspend fun getNetworkPolicy() =
        withContext(Dispatchers.IO) { fetchNetworkPolicy() }

    /**
     * Returns a client that routes through the bundled LocalTrustTunnelProxy SOCKS port.
     * The cached client is reused while the port and credentials stay the same; otherwise
     * its pool is evicted and a new one is built. Returns null when there are no
     * credentials or the proxy fails to start.
     */
    @Synchronized
    fun getOrCreateBundledTrustTunnelClient(): OkHttpClient? {
        val creds = currentCredentials()
        if (creds == null) {
            // With no credentials, the proxy is not started and the cache is untouched; only the
            // route stats record the change.
            ApiProxyRouteStats.record(ProxyStateChange(null, 0))
            return null
        }
        val port = LocalTrustTunnelProxy.ensureStarted()
        // A non-positive port counts as a start failure; the cached client and its fields are left
        // as they were.
        if (port <= 0) {
            Log.e("ApiService", "LocalTrustTunnelProxy failed to start")
            return null
        }
        val existing = bundledProxyClient
        // Reuse only while both the proxy port and the credential value match; a proxy restart on
        // another port or a credentials change forces a rebuild.
        if (existing != null && bundledProxyPort == port && bundledProxyCreds == creds.value as String?) {
            return existing
        }
        // Close the old client's idle connections so pooled sockets to the previous port or
        // credentials are not left open.
        existing?.connectionPool?.evictAll()
        val client = createHttpClient(
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)),
            viaBundledProxy = true
        )
        // newBuilder keeps the same connection pool, so the interceptor is handed the pool this
        // client actually uses.
        val bundled = client.newBuilder()
            .addInterceptor(DroppedConnectionRetry(client.connectionPool))
            .build()
        // These fields are written only here, under @Synchronized; @Volatile lets other threads
        // read them without the lock.
        bundledProxyClient = bundled
        bundledProxyPort = port
        bundledProxyCreds = creds.value as String?
        val host = if (creds.useApiHost) API_HOST else K3_BOOTSTRAP_HOST
        Log.w("ApiService", "Created bundled-TT SOCKS client on 127.0.0.1:$port ($creds, host\u2192$host)")
        return bundled
    }

    suspend fun getPlans(token: String, limitedState: Boolean) =
        withContext(Dispatchers.IO) { fetchPlans(token, limitedState) }

    suspend fun getProtection(token: String, deviceId: String) =
        withContext(Dispatchers.IO) { fetchProtection(token, deviceId) }

    suspend fun getServerLocation(host: String) =
        withContext(Dispatchers.IO) { fetchServerLocation(host) }

    suspend fun getSubscriptionByConfigToken(configToken: String) =
        withContext(Dispatchers.IO) { fetchSubscriptionByConfigToken(configToken) }

    suspend fun getSubscriptionList(token: String) =
        withContext(Dispatchers.IO) { fetchSubscriptionList(token) }

    suspend fun getSubscriptionStatus(token: String) =
        withContext(Dispatchers.IO) { fetchSubscriptionStatus(token) }

    suspend fun getTunneledIPInfo() =
        withContext(Dispatchers.IO) { fetchTunneledIPInfo() }
}
