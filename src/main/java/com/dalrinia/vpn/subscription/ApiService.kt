/*
 * Acts as the app's single entry point for HTTP calls to the backend API. It picks one of several
 * cached OkHttp clients per call: the direct client, the fast direct client, a SOCKS client on the
 * local VPN port, a SOCKS client through the bundled LocalTrustTunnelProxy, or a client that pins
 * API_HOST to a fixed IP. getClient reads forceBundledProxy, preferFastDirect and the stored
 * "vpn_was_running"/"tt_vpn_was_running" flags on every call, so changing those changes the route
 * of the next request without rebuilding anything. Endpoint functions build JSON bodies with Gson
 * or org.json, run them through FirebasePerfOkHttpClient and turn error bodies into typed
 * exceptions. The suspend wrappers only move the blocking *Request functions onto Dispatchers.IO,
 * and invalidateProxyClient and invalidateSubscriptionCache clear cached state so the next call
 * rebuilds it.
 */
package com.dalrinia.vpn.subscription

import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.net.toUri
import app.core.ApiEndpoints
import app.core.getCredentials
import app.core.ApiHostFailoverInterceptor
import app.core.ApiProxyRouteStats
import app.core.LogHelper
import app.core.NetworkState
import app.core.PinConfig
import app.core.ProxyStateChange
import app.core.StringTable
import app.core.SubscriptionExpiredException
import app.core.SystemLocale
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.ConfigFailureClassifier
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.StuckConfigRecovery
import com.dalrinia.vpn.handler.VpnEntriesBlock
import com.dalrinia.vpn.handler.VpnEntriesStore
import com.dalrinia.vpn.handler.VpnLocationStore
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import core.LocalTrustTunnelProxy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.Dns
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiService {
    private const val TAG = "ApiService"

    /** Base URL of the app API. */
    internal val BASE_URL: String = ApiEndpoints.baseUrl()

    /** Hostname from [BASE_URL]; used for certificate pinning. */
    internal val API_HOST: String = URI(BASE_URL).host ?: ApiEndpoints.defaultApiHost()

    /**
     * Holds a pair of the store time in epoch milliseconds and the response. getDetailedStatus
     * serves the response only while it is under ten minutes old, and invalidateSubscriptionCache
     * sets the field to null.
     */
    @Volatile internal var cachedDetailedStatus: Pair<Long, DetailedStatusResponse>? = null
    /**
     * Ten minutes, which is 10 × 60,000 = 600,000 ms.
     */
    private const val DETAILED_STATUS_CACHE_TTL_MS = 10L * 60_000L

    /** HTTP code of the most recent VPN locations request, or 0 if none yet. */
    @Volatile internal var lastVpnLocationsHttpCode: Int = 0

    /** Base connect timeout for direct HTTPS calls. */
    const val DIRECT_CONNECT_MS = 4000L

    /** Connect timeout for direct calls of the fast client. */
    const val DIRECT_FAST_CONNECT_MS = 2500L

    /**
     * Equal to 512 × 1024 bytes, which is 512 KiB.
     */
    private const val MAX_SITE_ICON_BYTES = 524288

    @Volatile var supportsLimitedState: Boolean = false

    @Volatile var deviceId: String? = null
    /**
     * When true, getClient tries the bundled TrustTunnel client before it looks at any VPN flag,
     * and currentVia reports "k3".
     */
    @Volatile var forceBundledProxy: Boolean = false
    /**
     * The SOCKS port that proxyClient was built for. getOrCreateProxyClient rebuilds the client
     * when the configured port differs, and 0 is the reset value set by invalidateProxyClient.
     */
    @Volatile private var lastProxyPort: Int = 0
    /**
     * A cache with a single entry: the IP and the client built for it. A call with another IP
     * replaces it, so only the most recent IP is kept.
     */
    @Volatile private var limitedClientForIp: Pair<String, OkHttpClient>? = null
    /**
     * Chooses the fallback in getClient. When true, calls without a VPN route use directFastClient
     * and its 6 s call cap instead of directClient.
     */
    @Volatile var preferFastDirect: Boolean = false
    @Volatile private var proxyClient: OkHttpClient? = null

    /**
     * Counts config requests for the whole process. It is incremented before each /vpn/config call
     * is sent, so attempts that later fail still advance it.
     */
    private val configAttemptCounter = AtomicInteger(0)

    /**
     * Within this object it only appears in the log line written when a bundled proxy client is
     * created.
     */
    internal val K3_BOOTSTRAP_HOST: String = ApiEndpoints.k3BootstrapHost()

    /** Shared client for direct (non-VPN) calls. */
    internal val directClient: OkHttpClient = createHttpClient()

    /** Tighter-timeout client for boot-critical reads. */
    private val directFastClient: OkHttpClient = createHttpClient(fastTimeouts = true)

    @Volatile var processSource: String = "app"

    internal val gson = Gson()

    /**
     * The media type used for every JSON request body in this object, including the empty body
     * sent by postFirstPaywallShown.
     */
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * An empty list turns pinning off, because asmo360CertPinner then returns null.
     */
    private val DALRINIA_SPKI_PINS: List<String> = PinConfig.API_SPKI_PINS

    /**
     * These three fields describe one cached bundled client together. It is reused only while both
     * the proxy port and the credential data match the values stored next to it.
     */
    @Volatile private var bundledProxyClient: OkHttpClient? = null
    @Volatile private var bundledProxyPort: Int = 0
    @Volatile private var bundledProxyCreds: String? = null

    /** Pins [API_HOST] to the configured SPKI pins; null when no pins are configured. */
    private fun asmo360CertPinner(): CertificatePinner? {
        val pins = DALRINIA_SPKI_PINS
        // Returning null lets the caller skip certificatePinner completely instead of installing a
        // pinner that has no pins.
        if (pins.isEmpty()) {
            return null
        }
        val builder = CertificatePinner.Builder()
        // The failover interceptor adds its own entries to the same builder first, so the hosts it
        // uses and API_HOST end up in one pinner.
        ApiHostFailoverInterceptor.addPins(builder)
        for (pin in pins) {
            builder.add(API_HOST, pin)
        }
        return builder.build()
    }

    /** Compares dotted version strings; missing or non-numeric parts count as 0. */
    internal fun compareVersions(first: String, second: String): Int {
        // Each part is parsed as an integer, and a part that is not a number counts as 0. For
        // example, "1.a" is treated as 1.0.
        val firstParts = first.split(".").map { it.toIntOrNull() ?: 0 }
        val secondParts = second.split(".").map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros. For example, "1.0" against "1" compares [1,0]
        // with [1,0] and returns 0.
        val max = maxOf(firstParts.size, secondParts.size)
        for (i in 0 until max) {
            val firstValue = firstParts.getOrElse(i) { 0 }
            val secondValue = secondParts.getOrElse(i) { 0 }
            if (firstValue != secondValue) {
                // Returns the raw difference, not just its sign. For example, "1.2" against "1.10"
                // gives 2 − 10 = −8, so callers should only test for < 0, 0 or > 0.
                return firstValue - secondValue
            }
        }
        return 0
    }

    /**
     * Accept Let's Encrypt certificates for legacy devices (SDK < 25).
     */
    private fun createTrustManagerWithLetsEncrypt(): X509TrustManager {
        // Let's Encrypt ISRG Root X1 certificate (PEM format)
        val letsEncryptRootCa = """-----BEGIN CERTIFICATE-----
MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw
TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh
cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4
WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu
ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY
MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc
h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+
0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U
A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW
T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH
B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC
B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv
KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn
OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn
jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw
qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI
rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV
HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq
hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL
ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ
3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK
NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5
ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur
TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC
jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc
oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq
4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA
mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d
emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=
-----END CERTIFICATE-----""".trimIndent()
        
        // Parses the PEM text into an X.509 certificate. A malformed string throws here, and
        // createHttpClient catches that and keeps the default TLS setup.
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val letsEncryptCert = certificateFactory.generateCertificate(letsEncryptRootCa.byteInputStream()) as Certificate
        
        // Create KeyStore with both system CAs and Let's Encrypt
        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType)
        // Loading with null input creates an empty in-memory store, which is then filled with the
        // bundled root and the platform roots.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("letsencrypt", letsEncryptCert)
        
        // Add system certificates
        val systemTrustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // Passing a null KeyStore makes the factory use the platform's default CA store.
        systemTrustManagerFactory.init(null as KeyStore?)
        
        systemTrustManagerFactory.trustManagers.forEach { trustManager ->
            if (trustManager is X509TrustManager) {
                // Each issuer the platform accepts is copied under the alias "system<index>", so
                // the combined store trusts the same roots as the platform plus the bundled one.
                trustManager.acceptedIssuers.forEachIndexed { index, cert ->
                    keyStore.setCertificateEntry("system$index", cert)
                }
            }
        }
        
        // Create TrustManagerFactory with combined KeyStore
        val combinedTrustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // Trust decisions now come only from the combined store. A root that is not copied in at
        // this point is not trusted by clients that use this manager.
        combinedTrustManagerFactory.init(keyStore)
        
        // first throws NoSuchElementException when no X509TrustManager exists, and the caller's
        // catch also covers that case.
        return combinedTrustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    /**
     * All proxied and direct clients in this object are built here, except the fixed-IP client.
     * The optional flags add interceptors, and fastTimeouts shortens every timeout.
     */
    private fun createHttpClient(
        proxy: Proxy? = null,
        fastTimeouts: Boolean = false,
        addTorOverride: Boolean = false,
        viaBundledProxy: Boolean = false
    ): OkHttpClient {
        // Fast mode: shorter connect and read/write timeouts plus a 6s call timeout.
        val connectTimeoutMs = when {
            // Connect timeouts work out as follows: proxied 5 s fast or 30 s normal, and direct
            // 2.5 s fast or DIRECT_CONNECT_MS (4 s) normal.
            proxy != null -> if (fastTimeouts) 5000L else 30000L
            else -> if (fastTimeouts) 2500L else DIRECT_CONNECT_MS
        }
        val readWriteSec = if (fastTimeouts) 5L else 30L

        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readWriteSec, TimeUnit.SECONDS)
            .writeTimeout(readWriteSec, TimeUnit.SECONDS)
        if (fastTimeouts) {
            builder.callTimeout(6, TimeUnit.SECONDS)
        }

        // A client gets either an explicit SOCKS proxy or the API host failover configuration,
        // never both, so proxied clients skip the failover setup.
        if (proxy != null) {
            builder.proxy(proxy)
        } else {
            ApiHostFailoverInterceptor.configureDefault(builder)
        }
        
        // OkHttp application interceptors run in the order they are added. Host rewriting
        // therefore happens before the Tor override, and both run before the auth, user-agent and
        // device-model headers are added.
        if (viaBundledProxy) builder.addInterceptor(HostRewriteInterceptor())
        if (addTorOverride) {
            builder.addInterceptor(TorApiOverrideInterceptor())
        }
        
        builder.addInterceptor(AuthInterceptor())
        builder.addInterceptor(UserAgentInterceptor())
        builder.addInterceptor(DeviceModelHeaderInterceptor())
        
        // Below SDK 25, trust the bundled ISRG Root X1 together with the system CA roots.
        if (android.os.Build.VERSION.SDK_INT < 25) {
            // If anything in the trust setup throws, the builder keeps the platform's default
            // socket factory and the client is still built.
            try {
                val trustManager = createTrustManagerWithLetsEncrypt()
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf<TrustManager>(trustManager), null)
                }
                builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            } catch (e: Exception) {
                // Graceful fallback - use default SSL if Let's Encrypt setup fails
            }
        }
        
        return builder.build()
    }

    /** Route label for the current connection: bundled proxy ("k3"), VPN ("tunnel") or "direct". */
    internal fun currentVia(): String {
        // Checks in a fixed order: the forced bundle, then the TrustTunnel flag, then the generic
        // VPN flag. For example, with "tt_vpn_was_running" set and a bundle selected the label is
        // "k3", and with only "vpn_was_running" set it is "tunnel".
        if (forceBundledProxy) {
            return "k3"
        }
        val ttVpnWasRunning = MmkvManager.decodeSettingsBool("tt_vpn_was_running")
        val vpnWasRunning = MmkvManager.decodeSettingsBool("vpn_was_running")
        if (ttVpnWasRunning) {
            if (StuckConfigRecovery.isSelectedBundle()) {
                return "k3"
            }
            return "tunnel"
        }
        if (vpnWasRunning) {
            return "tunnel"
        }
        return "direct"
    }

    internal fun executeAuthDevice(client: OkHttpClient, deviceId: String): AuthResponse {
        // The last logged-in user ID is tried first and the current user ID is the fallback. The
        // field is added to the payload only when one of them is non-null.
        val existingUserId = SecureAuthStore.getLastLoggedInUserId() ?: SecureAuthStore.getUserId()
        val payload = mutableMapOf<String, Any>(
            "deviceId" to deviceId,
            "platform" to "android_site",
            "appId" to "com.example.vpn.site"
        )
        if (existingUserId != null) {
            payload["existingUserId"] = existingUserId
        }
        val body = gson.toJson(payload).toRequestBody(JSON)
        val response = FirebasePerfOkHttpClient.execute(
            client.newCall(Request.Builder().url("$BASE_URL/auth/device").post(body).build())
        )
        // The body is read before the status is checked, so an error body is still available for
        // parsing. A missing body throws a generic Exception and not an HttpException.
        val text = response.body?.string() ?: throw Exception("Empty response")
        if (response.isSuccessful) {
            return gson.fromJson(text, AuthResponse::class.java)
        }
        // A body that is not valid JSON, or that parses to null, falls back to a message such as
        // "Request failed: 500".
        val error = try {
            gson.fromJson(text, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        // The HTTP status, the server message and the server's optional error code are passed to
        // callers in a single exception.
        throw HttpException(response.code, error.error, error.code)
    }

    internal fun executeAuthGoogle(
        client: OkHttpClient,
        idToken: String,
        platform: String,
        deviceId: String?,
        accessToken: String? = null,
        confirmMerge: Boolean = false
    ): AuthResponse {
        val payload = mutableMapOf<String, Any>(
            "idToken" to idToken,
            "platform" to platform,
            "appId" to "com.example.vpn.site"
        )
        // A null or blank deviceId is left out of the payload instead of being sent empty.
        if (!deviceId.isNullOrBlank()) {
            payload["deviceId"] = deviceId
        }
        if (confirmMerge) {
            payload["confirmMerge"] = true
        }
        val body = gson.toJson(payload).toRequestBody(JSON)
        val builder = Request.Builder().url("$BASE_URL/auth/google").post(body)
        // The bearer header is sent only when an access token is present, so the same endpoint
        // serves both fresh sign-in and sign-in while already authenticated.
        if (!accessToken.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $accessToken")
        }
        val response = FirebasePerfOkHttpClient.execute(client.newCall(builder.build()))
        val text = response.body?.string() ?: throw Exception("Empty response")
        if (response.isSuccessful) {
            return gson.fromJson(text, AuthResponse::class.java)
        }
        val error = try {
            gson.fromJson(text, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        throw HttpException(response.code, error.error, error.code)
    }

    // ---- members moved from ApiService.2.kt ----
    /**
     * SOCKS5 proxy client on the configured local SOCKS port, rebuilt when the port changes.
     */
    @Synchronized
    private fun getOrCreateProxyClient(): OkHttpClient {
        // The port is read on every call. @Synchronized makes concurrent callers share one client
        // per port instead of each building their own.
        val port = SettingsManager.getSocksPort()
        val existing = proxyClient
        if (existing != null && lastProxyPort == port) {
            return existing
        }

        val proxy = java.net.Proxy(
            java.net.Proxy.Type.SOCKS,
            java.net.InetSocketAddress("127.0.0.1", port)
        )

        // The SOCKS address is always loopback, so this client only works while the local VPN core
        // is listening on that port.
        val client = createHttpClient(proxy)

        proxyClient = client
        lastProxyPort = port

        return client
    }

    /**
     * Picks the HTTP client: the bundled TrustTunnel client when forced or when a
     * TrustTunnel VPN was running, the local SOCKS proxy when another VPN was running,
     * otherwise a direct client.
     */
    internal val client: OkHttpClient get() = getClient()

    /**
     * Returns early with the bundled client when forceBundledProxy is set and a bundled client can
     * be built. Otherwise it falls through to the VPN flags.
     */
    fun getClient(): OkHttpClient {
        if (forceBundledProxy) {
            getOrCreateBundledTrustTunnelClient()?.let { return it }
        }
        val vpnWasRunning = MmkvManager.decodeSettingsBool("vpn_was_running")
        val trustTunnelWasRunning = MmkvManager.decodeSettingsBool("tt_vpn_was_running")
        // Computed before the branches so that every path that falls through uses the same direct
        // client.
        val fallback = if (preferFastDirect) directFastClient else directClient
        // A TrustTunnel VPN takes priority over the generic VPN flag. If the bundled client
        // returns null here, the result is the direct fallback and not the SOCKS client, because
        // the else-if is skipped.
        if (trustTunnelWasRunning) {
            getOrCreateBundledTrustTunnelClient()?.let { return it }
        } else if (vpnWasRunning) {
            return getOrCreateProxyClient()
        }
        return fallback
    }

    // ============ Endpoints ============

    internal fun executeGetVpnConfig(client: OkHttpClient, token: String, trigger: String?, via: String): VpnConfigResponse {
        // An explicit trigger wins. Without one, the trigger is "first_run" when no entries block
        // is stored yet and "refetch" when one is.
        val triggerValue = trigger ?: if (VpnEntriesStore.INSTANCE.current() == null) "first_run" else "refetch"
        val analyticsProps = mapOf("trigger" to triggerValue, "via" to via)
        Asmo360AnalyticsApi.reportCritical("config_requested", extra = analyticsProps)
        Asmo360AnalyticsApi.reportInteractionWithNet(
            NetworkState.current(),
            "config_attempt",
            detail = configAttemptCounter.incrementAndGet().toString(),
        )
        val request = Request.Builder()
            .url("$BASE_URL/vpn/config")
            .header("Authorization", "Bearer $token")
            .header("X-ASMO-Client-Caps", "entries-v1")
            .get()
            .build()
        // Transport failures are classified into an analytics stage and then rethrown unchanged,
        // so callers still see the original exception type.
        val response = try {
            FirebasePerfOkHttpClient.execute(client.newCall(request))
        } catch (e: Exception) {
            Asmo360AnalyticsApi.reportConfigFailedStage(ConfigFailureClassifier.stageFor(e))
            throw e
        }
        val bodyText = response.body?.string()
        if (bodyText == null) {
            Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_network")
            throw Exception("Empty response")
        }
        if (!response.isSuccessful) {
            Log.e("ApiService", "getVpnConfig failed: HTTP ${response.code}, body: $bodyText")
            // Maps the status to an analytics stage. For example, 502 falls in 500..599 and
            // becomes config_failed_http_5xx, and 400 becomes config_failed_http_other.
            val stage = when (response.code) {
                401 -> "config_failed_unauthorized"
                403 -> "config_failed_http_403"
                404 -> "config_failed_http_404"
                in 500..599 -> "config_failed_http_5xx"
                else -> "config_failed_http_other"
            }
            Asmo360AnalyticsApi.reportConfigFailedStage(stage)
            val error = try {
                gson.fromJson(bodyText, ErrorResponse::class.java)
                    ?: ErrorResponse("Request failed: ${response.code}")
            } catch (e: Exception) {
                ErrorResponse("Request failed: ${response.code}")
            }
            val limit = error.limit
            val current = error.current
            // A device-limit error becomes a DeviceLimitException only when the body carries both
            // limit and current. Without either one, it ends as a plain Exception with the
            // message.
            if (response.code == 403 && error.reason == "device_limit" && limit != null && current != null) {
                throw DeviceLimitException(limit, current, error.error)
            }
            if (response.code == 403 && error.reason == "premium_required") {
                // The premium gate is set on a premium_required 403 and cleared on any successful
                // response, so it follows the latest config result.
                PremiumGate.set(true)
                throw PremiumRequiredException()
            }
            throw Exception(error.error)
        }
        PremiumGate.set(false)
        val config = gson.fromJson(bodyText, VpnConfigResponse::class.java)
        // Entries are saved only when they parse to a non-null block, so a missing or unparseable
        // block keeps the previously stored entries.
        VpnEntriesBlock.parse(config.entries)?.let { VpnEntriesStore.INSTANCE.save(it) }
        ClientPolicy.INSTANCE.apply(config.policy)
        val assignment = config.assignment
        if (assignment != null) {
            // A blank group is treated as no assignment.
            val group = assignment.group?.takeUnless { it.isBlank() }
            // Follow a server-side assignment unless the user has a selection in flight.
            if (group != null &&
                VpnLocationStore.selectedGroup != group &&
                assignment.assignedBy == "server" &&
                !VpnLocationStore.selectionPending()
            ) {
                Log.i("ApiService", "getVpnConfig: assignment state says '$group' \u2014 adopting")
                // Adopted only when all of these hold: the server made the assignment, the group
                // differs from the current selection, and no user selection is pending.
                VpnLocationStore.adoptAssignedGroup(group, false)
            }
        }
        // A location move reported by the server is recorded whether or not an assignment was
        // adopted above.
        config.locationChanged?.let { moved ->
            Log.w("ApiService", "getVpnConfig: server moved user to ${moved.group} (${moved.location})")
            VpnLocationStore.recordLocationChanged(moved)
        }
        val subscriptionUrl = config.subscriptionUrl
        // The config is returned in both branches. Only the analytics event differs:
        // "config_received" with the stored entries version when a non-blank subscription URL is
        // present, and "config_empty" otherwise.
        if (subscriptionUrl != null && !subscriptionUrl.isBlank()) {
            val entriesVersion = VpnEntriesStore.INSTANCE.current()?.v
            Asmo360AnalyticsApi.reportCritical(
                "config_received",
                extra = analyticsProps + mapOf<String, Any?>("cfgFrom" to "config", "entriesV" to entriesVersion),
            )
            return config
        }
        Asmo360AnalyticsApi.reportCritical("config_empty")
        return config
    }

    internal fun executeLoginWithEmail(
        client: OkHttpClient,
        email: String,
        password: String,
        bearerToken: String? = null,
        confirmMerge: Boolean = false,
    ): AuthResponse {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        val payload = mutableMapOf<String, Any>(
            "email" to normalizedEmail,
            "password" to password,
            "platform" to "android_site",
            "clientApp" to "dalrinia",
        )
        if (confirmMerge) {
            payload["confirmMerge"] = true
        }
        val body = gson.toJson(payload).toRequestBody(JSON)
        val builder = Request.Builder().url("$BASE_URL/auth/login").post(body)
        // The bearer token is optional. A null or blank token sends the login without an
        // Authorization header.
        if (bearerToken != null && !bearerToken.isBlank()) {
            builder.header("Authorization", "Bearer $bearerToken")
        }
        val response = FirebasePerfOkHttpClient.execute(client.newCall(builder.build()))
        val text = response.body?.string() ?: throw Exception("Empty response")
        if (response.isSuccessful) {
            return gson.fromJson(text, AuthResponse::class.java)
        }
        val error = try {
            gson.fromJson(text, ErrorResponse::class.java)
                ?: ErrorResponse("Request failed: ${response.code}")
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        throw HttpException(response.code, error.error, error.code)
    }

    /**
     * Built again on each read from StringTable.webBaseUrl(), so a change to the web base is
     * picked up by the next gift call.
     */
    internal val giftBase: String get() = StringTable.webBaseUrl() + "/gift-cards"

    /**
     * Runs a gift-card request and parses the body as [type]; error bodies become
     * [GiftCardApiException].
     */
    internal fun <T> giftCall(request: Request, type: Class<T>): T {
        // The client is chosen through getClient when the call runs. use closes the response even
        // when parsing throws.
        return FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val errorBody = try {
                    gson.fromJson(text, GiftCardErrorBody::class.java)
                } catch (e: Exception) {
                    null
                }
                // The error code prefers the body's code, then its error field. An unparseable
                // body gives a null code and a null message, with only the HTTP status kept.
                throw GiftCardApiException(response.code, errorBody?.code ?: errorBody?.error, errorBody?.message)
            }
            // A successful response with a blank body is rejected, because Gson would otherwise
            // return null for type T.
            if (text.isBlank()) {
                throw Exception("Empty response")
            }
            gson.fromJson(text, type)
        }
    }

    /** URL-encoded language code of the app locale, falling back to the system locale. */
    internal fun giftLang(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        // The first app-level locale is used, and the system locale when none is set. For example,
        // "pt-BR" yields "pt".
        val locale = (if (locales.isEmpty) null else locales.get(0)) ?: SystemLocale.primary()
        return URLEncoder.encode(locale.language.lowercase(Locale.ROOT), "UTF-8")
    }

    internal fun httpExceptionFor(code: Int, body: String, fallback: String): HttpException {
        val error = try {
            gson.fromJson(body, ErrorResponse::class.java)
        } catch (e: Exception) {
            null
        }
        // When the body has no usable error field, the message is "<fallback>: <code>". For
        // example, fallback "Login failed" with status 500 gives "Login failed: 500".
        return HttpException(code, error?.error ?: "$fallback: $code", error?.code)
    }

    /**
     * Reads at most [limit] bytes from [stream], stopping early at end of stream.
     */
    @Throws(IOException::class)
    internal fun readNBytesCompat(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < limit) {
            // Each read asks for at most the bytes still allowed, so the result never exceeds
            // limit. For example, with limit 10000 the reads ask for 8192 and then at most 1808
            // bytes.
            val read = stream.read(buf, 0, minOf(8192, limit - out.size()))
            // A return of −1 means end of stream, so the result can be shorter than limit.
            if (read < 0) break
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

    // ---- members moved from ApiService.3.kt ----

    suspend fun checkUpdate(
        platform: String,
        versionCode: Int,
    ) = withContext(Dispatchers.IO) {
        checkUpdateRequest(platform)
    }

    /**
     * Each suspend wrapper in this group only runs its blocking *Request function on
     * Dispatchers.IO. Exceptions from the request reach the caller unchanged.
     */
    suspend fun authDeviceDirect(tunnelHeader: String) = withContext(Dispatchers.IO) {
        authDeviceDirectRequest(tunnelHeader)
    }

    suspend fun authDeviceViaBundledTrustTunnel(tunnelHeader: String) = withContext(Dispatchers.IO) {
        authDeviceViaBundledTrustTunnelRequest(tunnelHeader)
    }

    suspend fun authGoogleViaBundledTrustTunnel(
        idToken: String,
        deviceId: String,
    ) = withContext(Dispatchers.IO) {
        authGoogleViaBundledTrustTunnelRequest(idToken, "android", deviceId)
    }

    suspend fun authDevice(deviceId: String) = withContext(Dispatchers.IO) {
        authDeviceRequest(deviceId)
    }

    suspend fun authGoogle(
        idToken: String,
        deviceId: String?,
        bearerToken: String? = null,
        confirmMerge: Boolean = false,
    ) = withContext(Dispatchers.IO) {
        authGoogleRequest(idToken, "android", deviceId, bearerToken, confirmMerge)
    }

    suspend fun authB2bToken(b2bToken: String, deviceId: String) = withContext(Dispatchers.IO) {
        authB2bTokenRequest(b2bToken, deviceId)
    }

    suspend fun authByConfigToken(configToken: String) = withContext(Dispatchers.IO) {
        authByConfigTokenRequest(configToken)
    }

    suspend fun authorizeQrToken(qrToken: String, accessToken: String, deviceId: String) = withContext(Dispatchers.IO) {
        authorizeQrTokenRequest(qrToken, accessToken, deviceId)
    }

    suspend fun deleteAccount(token: String, ignoreSslErrors: Boolean) = withContext(Dispatchers.IO) {
        deleteAccountRequest(token, ignoreSslErrors)
    }

    suspend fun activatePromoCode(token: String, code: String) = withContext(Dispatchers.IO) {
        // The argument order is reversed here: the request function takes the code first and the
        // token second.
        activatePromoCodeRequest(code, token)
    }

    
    /**
     * Named arguments are used here because most parameters are Strings. A positional call could
     * swap planType and period, or other Strings, without a compile error.
     */
    suspend fun createPaywallPayment(
        token: String,
        method: String,
        planType: String,
        period: String,
        idempotencyKey: String? = null,
        promoCode: String? = null,
        forceDirect: Boolean = false,
    ) = withContext(Dispatchers.IO) {
        createPaywallPaymentRequest(
            planType = planType,
            period = period,
            method = method,
            idempotencyKey = idempotencyKey,
            promoCode = promoCode,
            token = token,
            forceDirect = forceDirect,
        )
    }

    suspend fun createTelegramLinkToken(token: String, deviceId: String, source: String?) = withContext(Dispatchers.IO) {
        // The token moves to the last position in the request call, after deviceId and source.
        createTelegramLinkTokenRequest(deviceId, source, token)
    }

    suspend fun deleteDevice(token: String, deviceId: String) = withContext(Dispatchers.IO) {
        // deviceId comes first and the token last in the request call, the reverse of this
        // wrapper.
        deleteDeviceRequest(deviceId, token)
    }

    suspend fun fetchSiteIcon(siteId: String, portalSecret: String?): ByteArray? = withContext(Dispatchers.IO) {
        fetchSiteIconRequest(siteId, portalSecret)
    }

    // ---- members moved from ApiService.4.kt ----

    fun fetchSubscriptionContent(url: String, userAgent: String?, isConfigAttempt: Boolean = false): String {
        // A null or blank user agent is replaced by the fixed default string.
        val finalUa = if (userAgent.isNullOrBlank()) "ASMO360VPN/3.0.9" else userAgent
        
        return try {
            val request = Request.Builder().url(url).header("User-Agent", finalUa).get().build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val code = response.code
            val body = response.body?.string() ?: ""
            // A 403 becomes SubscriptionExpiredException with the response body as its message, or
            // "Subscription expired" when the body is empty.
            if (code == 403) {
                if (isConfigAttempt) Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_http_403")
                throw SubscriptionExpiredException(body.ifEmpty { "Subscription expired" })
            }
            // 404 and other non-2xx statuses report their stage here before throwing, which is why
            // the IOException handler below checks the message.
            if (code == 404) {
                if (isConfigAttempt) Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_http_404")
                throw IOException("Subscription not found")
            }
            if (!response.isSuccessful) {
                if (isConfigAttempt) Asmo360AnalyticsApi.reportConfigFailedStage(
                    if (code in 500..599) "config_failed_http_5xx" else "config_failed_http_other"
                )
                throw IOException("HTTP error: $code")
            }
            body
        } catch (e: SubscriptionExpiredException) { throw e
        } catch (e: IOException) {
            // Skips a second report for the IOExceptions thrown above. For example, "HTTP error:
            // 502" was already reported as 5xx, while a socket timeout is not matched and is
            // classified here.
            val alreadyReported = e.message == "Subscription not found" || e.message?.contains("HTTP error: ") == true
            if (isConfigAttempt && !alreadyReported) Asmo360AnalyticsApi.reportConfigFailedStage(ConfigFailureClassifier.stageFor(e))
            throw e
        } catch (e: Exception) { LogHelper.v("fetchSubscriptionContent failed: ", e.message, "ApiService"); "" }
    }

    suspend fun getBypassSettings(jwtToken: String?) = withContext(Dispatchers.IO) { getBypassSettingsRequest(jwtToken) }
    suspend fun getDiagnosticTargets(jwtToken: String) = withContext(Dispatchers.IO) { getDiagnosticTargetsRequest(jwtToken) }

    suspend fun getDetailedStatus(jwtToken: String, useCache: Boolean = false): DetailedStatusResponse {
        // The cache is consulted only when asked. For example, an entry stored 9 minutes ago is
        // returned, and one stored 11 minutes ago leads to a network request.
        if (useCache) {
            val now = System.currentTimeMillis()
            val cached = cachedDetailedStatus
            val TTL_MS = 10 * 60 * 1000L
            if (cached != null && now - cached.first < TTL_MS) return cached.second
        }
        // The cache field is only read on this path. The network request runs on Dispatchers.IO.
        return withContext(Dispatchers.IO) { getDetailedStatusRequest(jwtToken) }
    }

    suspend fun getCards(jwtToken: String?, email: String? = null) = withContext(Dispatchers.IO) { getCardsRequest(email, jwtToken) }

    suspend fun getDailyTraffic(jwtToken: String?, days: Int) = withContext(Dispatchers.IO) { getDailyTrafficRequest(days, jwtToken) }

    suspend fun getCabinetLinks(jwtToken: String?) = withContext(Dispatchers.IO) { getCabinetLinksRequest(jwtToken) }

    suspend fun getBypassZones(jwtToken: String?) = withContext(Dispatchers.IO) { getBypassZonesRequest(jwtToken) }

    suspend fun forgotPassword(email: String?) = withContext(Dispatchers.IO) { forgotPasswordRequest(email) }

    suspend fun generateGoogleLinkCode(jwtToken: String?) = withContext(Dispatchers.IO) { generateGoogleLinkCodeRequest(jwtToken) }

    suspend fun generateQrToken(jwtToken: String?) = withContext(Dispatchers.IO) { generateQrTokenRequest(jwtToken) }

    suspend fun generateWebCabinetLink(jwtToken: String?, section: String? = null, lang: String? = null) =
        withContext(Dispatchers.IO) { generateWebCabinetLinkRequest(jwtToken, section, lang) }

    // ---- members moved from ApiService.5.kt ----
    val sharedClient: OkHttpClient get() = directClient

    /**
     * A getter, so each access follows the current getClient routing.
     */
    internal val telemetryClient: OkHttpClient get() = client


    /**
     * Returns a client that routes through the bundled LocalTrustTunnelProxy SOCKS port.
     * The cached client is reused while the port and credentials stay the same; otherwise
     * its pool is evicted and a new one is built. Returns null when there are no
     * credentials or the proxy fails to start.
     */
    @Synchronized
    fun getOrCreateBundledTrustTunnelClient(): OkHttpClient? {
        // Without credentials, the route stats get an empty bucket and null is returned, which
        // lets getClient fall through to its other options.
        val creds = getCredentials()
        if (creds == null) {
            ApiProxyRouteStats.updateBucket(ProxyStateChange(null, 0))
            return null
        }
        // ensureStarted returns the listening port, and a value of 0 or less means the local proxy
        // is not running.
        val port = LocalTrustTunnelProxy.ensureStarted()
        if (port <= 0) {
            Log.e("ApiService", "LocalTrustTunnelProxy failed to start")
            return null
        }
        val existing = bundledProxyClient
        // Reuse requires the same port and the same credential data. A changed port or credential
        // produces a new client.
        if (existing != null && bundledProxyPort == port && bundledProxyCreds == creds.data as String?) {
            return existing
        }
        // Idle connections of the replaced client point at the old port or credentials, so they
        // are evicted before the new client takes over.
        existing?.connectionPool?.evictAll()
        val client = createHttpClient(
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)),
            viaBundledProxy = true
        )
        // DroppedConnectionRetry is given the inner client's connection pool, and the derived
        // client shares that pool.
        val bundled = client.newBuilder()
            .addInterceptor(DroppedConnectionRetry(client.connectionPool))
            .build()
        bundledProxyClient = bundled
        bundledProxyPort = port
        bundledProxyCreds = creds.data as String?
        val host = if (creds.dirty) API_HOST else K3_BOOTSTRAP_HOST
        Log.w("ApiService", "Created bundled-TT SOCKS client on 127.0.0.1:$port ($creds, host\u2192$host)")
        return bundled
    }

    // ---- members moved from ApiService.6.kt ----

    /** Сбросить прокси-клиент. */
    fun invalidateProxyClient() {
        // While proxyClient is null, the next SOCKS-routed request builds a new proxy client.
        proxyClient = null
        // Resetting the port as well keeps proxyClient and lastProxyPort consistent until the next
        // rebuild.
        lastProxyPort = 0
    }

    /** Сбросить локальный кеш статуса подписки. */
    fun invalidateSubscriptionCache() {
        // After this, the next getDetailedStatus call with useCache always goes to the network.
        cachedDetailedStatus = null
    }

    /**
     * Клиент только на API_HOST по фиксированному IP (свой Dns вместо системного), с таймаутами.
     * Кэшируется по IP; при пустом IP возвращается обычный клиент.
     */
    @Synchronized
    fun limitedDirectIpClient(ip: String?): OkHttpClient {
        // A null or blank IP returns the normal routed client, and the cached fixed-IP client is
        // left untouched.
        if (ip == null || ip.isBlank()) return getClient()
        // Returns the cached client only for the same IP string. Any other IP builds a new client
        // that replaces the cached one.
        limitedClientForIp?.let { (cachedIp, client) -> if (cachedIp == ip) return client }
        val api = API_HOST
        // API_HOST резолвится в заданный IP, остальные хосты — через системный DNS
        val ipDns = object : Dns {
            // Only the exact API_HOST string resolves to the given address, and all other hosts
            // use system DNS. Given an IP literal, getByName returns it without a DNS lookup.
            override fun lookup(hostname: String): List<InetAddress> =
                if (hostname == api) listOf(InetAddress.getByName(ip)) else Dns.SYSTEM.lookup(hostname)
        }
        // Uses a 4 s connect timeout, 20 s read timeout and 15 s write timeout, with no proxy and
        // no call cap.
        val builder = OkHttpClient.Builder()
            .connectTimeout(4000, TimeUnit.MILLISECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        ApiHostFailoverInterceptor.INSTANCE.configure(builder, ipDns)
        // Only AuthInterceptor is added here. The user-agent and device-model interceptors that
        // createHttpClient adds are not part of this client.
        builder.addInterceptor(AuthInterceptor())
        // This is the only client in the object that gets certificate pinning, and only when pins
        // are configured.
        asmo360CertPinner()?.let { pinner -> builder.certificatePinner(pinner) }
        // Android 7.0 и ниже: добавляем Let's Encrypt сертификат
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            try {
                val trustManager = createTrustManagerWithLetsEncrypt()
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
                builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            } catch (_: Exception) {
            }
        }
        val client = builder.build()
        limitedClientForIp = Pair(ip, client)
        return client
    }

    /**
     * Headers are set with header(), so an entry in the map replaces any header of the same name.
     * A non-2xx response gives null, and transport errors propagate to the caller.
     */
    fun postJsonForBody(url: String, json: String, headers: Map<String, String>): String? {
        val builder = Request.Builder().url(url).post(json.toRequestBody(JSON))
        headers.forEach { (k, v) -> builder.header(k, v) }
        FirebasePerfOkHttpClient.execute(getClient().newCall(builder.build())).use { response ->
            return if (response.isSuccessful) response.body?.string() else null
        }
    }

    /**
     * The request is a POST with an empty JSON body. Any transport error is turned into false, the
     * same result as a non-2xx response.
     */
    suspend fun postFirstPaywallShown(idToken: String): Boolean = withContext(Dispatchers.IO) {
        val client = getClient()
        val request = Request.Builder()
            .url(ApiConfig.USERS_FIRST_PAYWALL_SHOWN_URL)
            .addHeader("Authorization", "Bearer $idToken")
            .post("".toRequestBody(JSON))
            .build()
        try {
            FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getVpnLocations(idToken: String, deviceId: String): String? = withContext(Dispatchers.IO) {
        // appendQueryParameter encodes deviceId, so characters such as spaces or "&" cannot break
        // the query.
        val url = ApiConfig.VPN_LOCATIONS_URL.toUri()
            .buildUpon()
            .appendQueryParameter("deviceId", deviceId)
            .build().toString()
        val request = Request.Builder().url(url).addHeader("Authorization", "Bearer $idToken").get().build()
        // A non-2xx response gives null, and transport exceptions propagate to the caller.
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    suspend fun getVpnNetLists(idToken: String): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ApiConfig.VPN_NET_LISTS_URL)
            .addHeader("Authorization", "Bearer $idToken")
            .get()
            .build()
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    suspend fun linkAccount(idToken: String, otherIdToken: String): JSONObject = withContext(Dispatchers.IO) {
        val json = JSONObject().put("otherIdToken", otherIdToken).toString()
        // A failed request becomes "{}", so callers receive an empty JSONObject instead of an
        // exception.
        JSONObject(postJsonForBody(ApiConfig.USERS_LINK_ACCOUNT_URL, json, mapOf("Authorization" to "Bearer $idToken")) ?: "{}")
    }

    suspend fun linkEmail(idToken: String, email: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        val json = JSONObject().put("email", email).put("password", password).toString()
        JSONObject(postJsonForBody(ApiConfig.USERS_LINK_EMAIL_URL, json, mapOf("Authorization" to "Bearer $idToken")) ?: "{}")
    }

    suspend fun linkGoogle(idToken: String, googleIdToken: String): JSONObject = withContext(Dispatchers.IO) {
        val json = JSONObject().put("googleIdToken", googleIdToken).toString()
        JSONObject(postJsonForBody(ApiConfig.USERS_LINK_GOOGLE_URL, json, mapOf("Authorization" to "Bearer $idToken")) ?: "{}")
    }

    suspend fun loginWithEmail(email: String, password: String, deviceId: String, register: Boolean): String? = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("deviceId", deviceId)
            .put("register", register)
            .toString()
        // Sent with no Authorization header.
        postJsonForBody(ApiConfig.AUTH_EMAIL_LOGIN_URL, json, emptyMap())
    }

    /** Вход по email через клиент TrustTunnel прокси; без прокси-клиента — null. */
    suspend fun loginWithEmailViaBundledTrustTunnel(email: String, password: String): String? = withContext(Dispatchers.IO) {
        // Returns null when no bundled client can be built, with no fallback to another route. The
        // payload carries only email and password.
        val client = getOrCreateBundledTrustTunnelClient() ?: return@withContext null
        val json = JSONObject().put("email", email).put("password", password).toString()
        val request = Request.Builder().url(ApiConfig.AUTH_EMAIL_LOGIN_URL).post(json.toRequestBody(JSON)).build()
        FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    suspend fun logoutEverywhere(idToken: String): Boolean = withContext(Dispatchers.IO) {
        // Success means the response body was non-null. An empty 2xx body is still a non-null
        // string and counts as success.
        postJsonForBody(ApiConfig.AUTH_LOGOUT_EVERYWHERE_URL, "{}", mapOf("Authorization" to "Bearer $idToken")) != null
    }

    suspend fun markGiftNoticeShown(idToken: String, giftId: String): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject().put("giftId", giftId).toString()
        postJsonForBody(ApiConfig.USERS_GIFT_NOTICE_SHOWN_URL, json, mapOf("Authorization" to "Bearer $idToken")) != null
    }

    /** Gives gift [giftId] from [senderName]: the card read back with the sender (GET /gift-cards/{id}) holds the text to share, its title the subject. */
    suspend fun giveGift(token: String, giftId: String, lang: String, senderName: String?): GiftGiveResult = withContext(Dispatchers.IO) {
        // Throws IOException when the card is missing or has no share text. The title may be null
        // and becomes the optional subject.
        val card = getGiftCard(giftId, lang, senderName, token).card
        GiftGiveResult(card?.shareText ?: throw IOException("Gift card without share text"), card.title)
    }

    suspend fun mergeAccounts(idToken: String, sourceUserId: Int, targetUserId: Int): MergeAccountResponse = withContext(Dispatchers.IO) {
        val json = JSONObject().put("sourceUserId", sourceUserId).put("targetUserId", targetUserId).toString()
        // A failed request is parsed as "{}", which yields a MergeAccountResponse with Gson's
        // default field values instead of an error.
        gson.fromJson(postJsonForBody(ApiConfig.USERS_MERGE_ACCOUNTS_URL, json, mapOf("Authorization" to "Bearer $idToken")) ?: "{}", MergeAccountResponse::class.java)
    }

    suspend fun postDiagnostics(idToken: String, payload: Map<String, Any?>): DiagnosticsResponse? = withContext(Dispatchers.IO) {
        val json = JSONObject(payload).toString()
        // A non-2xx response gives null instead of a parsed object.
        postJsonForBody(ApiConfig.DIAGNOSTICS_URL, json, mapOf("Authorization" to "Bearer $idToken"))?.let { gson.fromJson(it, DiagnosticsResponse::class.java) }
    }

    // ---- members moved from ApiService.7.kt ----

    // === LIFECYCLE PUSH ACK ===
    // Acknowledge a received lifecycle push
    suspend fun postLifecyclePushAck(token: String, pushId: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        postLifecyclePushAckRequest(pushId, token)
    }

    // === PAYMENT FUNNEL ===
    // Send payment funnel events
    suspend fun postPaymentFunnelEvents(token: String, events: List<PaymentFunnelEvent>) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The request function takes the events first and the token last, the reverse of this
        // wrapper.
        postPaymentFunnelEventsRequest(events, token)
    }

    // === SCREEN TRACKING ===
    // Report which screen was shown
    suspend fun postScreenShown(token: String, screen: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        postScreenShownRequest(screen, token)
    }

    // === WINBACK RESPONSE ===
    // Report the user's response to a winback offer
    suspend fun postWinbackResponse(token: String, response: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The winback answer comes first and the token last in the request call.
        postWinbackResponseRequest(response, token)
    }

}

/** Text and subject to share a given gift with. */
data class GiftGiveResult(val shareText: String, val shareSubject: String?)
