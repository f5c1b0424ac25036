package com.dalrinia.vpn.subscription

import android.os.Build
import app.core.ApiEndpoints
import app.core.ApiHostFailoverInterceptor
import app.core.PinConfig
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.StuckConfigRecovery
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import java.net.Proxy
import java.net.URI
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiService {
    private const val TAG = "ApiService"

    /** Base URL of the app API. */
    internal val BASE_URL: String = ApiEndpoints.baseUrl()

    /** Hostname from [BASE_URL]; used for certificate pinning. */
    internal val API_HOST: String = URI(BASE_URL).host ?: ApiEndpoints.defaultApiHost()

    @Volatile internal var cachedDetailedStatus: Pair<ClientDetailedVpnStatus, Long>? = null
    /**
     * 10 × 60,000 ms = 600,000 ms, which is ten minutes.
     */
    private const val DETAILED_STATUS_CACHE_TTL_MS = 10L * 60_000L

    /** HTTP code of the most recent VPN locations request, or 0 if none yet. */
    @Volatile internal var lastVpnLocationsHttpCode: Int = 0

    /** Base connect timeout for direct HTTPS calls. */
    const val DIRECT_CONNECT_MS = 4000L

    /** Connect timeout for direct calls of the fast client. */
    const val DIRECT_FAST_CONNECT_MS = 2500L

    /**
     * 524288 = 512 × 1024, which is 512 KiB.
     */
    private const val MAX_SITE_ICON_BYTES = 524288

    @Volatile private var supportsLimitedState: Boolean = false

    @Volatile private var deviceId: String? = null
    @Volatile private var forceBundledProxy: Boolean = false
    @Volatile private var lastProxyPort: Int = 0
    @Volatile private var limitedClientForIp: Pair<String, OkHttpClient>? = null
    @Volatile private var preferFastDirect: Boolean = false
    @Volatile private var proxyClient: OkHttpClient? = null

    private val configAttemptCounter = AtomicInteger(0)

    internal val K3_BOOTSTRAP_HOST: String = ApiEndpoints.k3BootstrapHost()

    /** Shared client for direct (non-VPN) calls. */
    internal val directClient: OkHttpClient = createHttpClient()

    /** Tighter-timeout client for boot-critical reads. */
    private val directFastClient: OkHttpClient = createHttpClient(fastTimeouts = true)

    @Volatile private var processSource: String = "app"

    internal val gson = Gson()

    internal val JSON = "application/json; charset=utf-8".toMediaType()

    private val DALRINIA_SPKI_PINS: List<String> = PinConfig.API_SPKI_PINS

    @Volatile private var bundledProxyClient: OkHttpClient? = null
    @Volatile private var bundledProxyPort: Int = 0
    @Volatile private var bundledProxyCreds: String? = null

    /** Pins [API_HOST] to the configured SPKI pins; null when no pins are configured. */
    private fun asmo360CertPinner(): CertificatePinner? {
        val pins = DALRINIA_SPKI_PINS
        // With no pins configured, this returns null so the caller can skip pinning instead of
        // building an empty pinner.
        if (pins.isEmpty()) {
            return null
        }
        val builder = CertificatePinner.Builder()
        ApiHostFailoverInterceptor.addFailoverHostPins(builder)
        for (pin in pins) {
            builder.add(API_HOST, pin)
        }
        return builder.build()
    }

    /** Compares dotted version strings; missing or non-numeric parts count as 0. */
    internal fun compareVersions(first: String, second: String): Int {
        // An empty string splits into one empty part, which maps to 0, so "" compares equal to
        // "0".
        val firstParts = first.split(".").map { it.toIntOrNull() ?: 0 }
        val secondParts = second.split(".").map { it.toIntOrNull() ?: 0 }
        val max = maxOf(firstParts.size, secondParts.size)
        for (i in 0 until max) {
            val firstValue = firstParts.getOrElse(i) { 0 }
            val secondValue = secondParts.getOrElse(i) { 0 }
            if (firstValue != secondValue) {
                // Only the sign is meaningful, since this is the difference of the first unequal
                // part. "1.10" vs "1.9" gives 1, "1.0" vs "1" gives 0, and "1.a" vs "1.0" gives 0.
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
        
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val letsEncryptCert = certificateFactory.generateCertificate(letsEncryptRootCa.byteInputStream()) as Certificate
        
        // Create KeyStore with both system CAs and Let's Encrypt
        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType)
        // Loading with null creates an empty keystore; setCertificateEntry fails on a keystore
        // that was never loaded.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("letsencrypt", letsEncryptCert)
        
        // Add system certificates
        val systemTrustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // A null keystore makes this factory use the platform's default trust roots, which are
        // then copied next to the bundled root.
        systemTrustManagerFactory.init(null as KeyStore?)
        
        systemTrustManagerFactory.trustManagers.forEach { trustManager ->
            if (trustManager is X509TrustManager) {
                // The system roots are copied in because initialising a factory with a keystore
                // trusts only that keystore, not the platform defaults as well.
                trustManager.acceptedIssuers.forEachIndexed { index, cert ->
                    keyStore.setCertificateEntry("system$index", cert)
                }
            }
        }
        
        // Create TrustManagerFactory with combined KeyStore
        val combinedTrustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        combinedTrustManagerFactory.init(keyStore)
        
        // Only the first X509TrustManager is returned. If there is none, first throws
        // NoSuchElementException, which the catch in createHttpClient absorbs, leaving the default
        // SSL setup in place.
        return combinedTrustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    private fun createHttpClient(
        proxy: Proxy? = null,
        fastTimeouts: Boolean = false,
        addTorOverride: Boolean = false
    ): OkHttpClient {
        // Fast mode: shorter connect and read/write timeouts plus a 6s call timeout.
        val connectTimeoutMs = when {
            // Proxied calls get 5 s fast or 30 s normal. Direct calls get 2.5 s fast or
            // DIRECT_CONNECT_MS (4 s) normal.
            proxy != null -> if (fastTimeouts) 5000L else 30000L
            else -> if (fastTimeouts) 2500L else DIRECT_CONNECT_MS
        }
        val readWriteSec = if (fastTimeouts) 5L else 30L

        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readWriteSec, TimeUnit.SECONDS)
            .writeTimeout(readWriteSec, TimeUnit.SECONDS)
        if (fastTimeouts) {
            // The 6 s call timeout bounds the whole call. Without it a fast call could take 2.5 s
            // to connect plus 5 s for reads and 5 s for writes.
            builder.callTimeout(6, TimeUnit.SECONDS)
        }

        // Host failover is attached only to direct clients; proxied clients keep the proxy as
        // their route.
        if (proxy != null) {
            builder.proxy(proxy)
        } else {
            ApiHostFailoverInterceptor.withFailover(builder)
        }
        
        if (addTorOverride) {
            builder.addInterceptor(TorApiOverrideInterceptor())
        }
        
        // OkHttp runs application interceptors in the order they are added, so the Tor override
        // runs before the auth, user-agent and device-model interceptors.
        builder.addInterceptor(AuthInterceptor())
        builder.addInterceptor(UserAgentInterceptor())
        builder.addInterceptor(DeviceModelHeaderInterceptor())
        
        // Below SDK 25, trust the bundled ISRG Root X1 together with the system CA roots.
        if (android.os.Build.VERSION.SDK_INT < 25) {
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
        // forceBundledProxy overrides both persisted VPN flags. tt_vpn_was_running is checked
        // before vpn_was_running, and only under it does a selected bundle yield "k3".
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
        // lastLoggedInUserId takes precedence over userId. When both are null, existingUserId is
        // left out of the payload entirely.
        val existingUserId = SecureAuthStore.lastLoggedInUserId ?: SecureAuthStore.userId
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
        // A missing body throws before the status is checked, so neither the success path nor the
        // error path runs without a body.
        val text = response.body?.string() ?: throw Exception("Empty response")
        if (response.isSuccessful) {
            return gson.fromJson(text, AuthResponse::class.java)
        }
        // A body that does not parse as ErrorResponse becomes "Request failed: <code>", so the
        // thrown HttpException still carries the HTTP status.
        val error = try {
            gson.fromJson(text, ErrorResponse::class.java)
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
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
        // Null or blank device IDs are omitted instead of being sent as empty strings.
        if (!deviceId.isNullOrBlank()) {
            payload["deviceId"] = deviceId
        }
        // confirmMerge is sent only when true; false is expressed by leaving the key out.
        if (confirmMerge) {
            payload["confirmMerge"] = true
        }
        val body = gson.toJson(payload).toRequestBody(JSON)
        val builder = Request.Builder().url("$BASE_URL/auth/google").post(body)
        // The bearer header is added only for a non-blank access token.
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
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        throw HttpException(response.code, error.error, error.code)
    }
}
