package com.dalrinia.vpn.subscription

import app.core.NetworkState
import app.core.StringTable
import app.core.SystemLocale
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.ConfigFailureClassifier
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.VpnEntriesBlock
import com.dalrinia.vpn.handler.VpnEntriesStore
import com.dalrinia.vpn.handler.VpnLocationStore
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ============ API Client ============
/**
 * API service client using OkHttp.
 */
object ApiService {

    internal val BASE_URL: String = StringTable.apiBaseUrl()

    internal val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    internal val gson: Gson = Gson()

    /** Numbers the config requests reported to analytics. */
    private val configAttemptCounter = AtomicInteger()

    /**
     * Direct client without proxy.
     */
    internal val directClient: OkHttpClient = createHttpClient(Proxy.NO_PROXY)

    /** Direct client used instead of [directClient] while [preferFastDirect] is set. */
    private val directFastClient: OkHttpClient = createHttpClient(Proxy.NO_PROXY, true)

    @Volatile
    private var preferFastDirect: Boolean = false

    /**
     * Lazily built SOCKS5 client for the local proxy port.
     */
    @Volatile
    private var proxyClient: OkHttpClient? = null

    /**
     * SOCKS5 port the cached proxy client was built for.
     */
    @Volatile
    private var lastProxyPort: Int = 0

    /**
     * When true, API calls go through the bundled TrustTunnel client if one is available.
     */
    @Volatile
    private var forceBundledProxy: Boolean = false

    /**
     * SOCKS5 proxy client on the configured local SOCKS port, rebuilt when the port changes.
     */
    @Synchronized
    private fun getOrCreateProxyClient(): OkHttpClient {
        // Reading the port on every call means a port change in settings yields a new client on
        // the next request, not a stale one.
        val port = SettingsManager.getSocksPort()
        val existing = proxyClient
        // The cache is keyed on the port alone; the whole method is synchronized, so concurrent
        // callers never build two clients for one port.
        if (existing != null && lastProxyPort == port) {
            return existing
        }

        val proxy = java.net.Proxy(
            java.net.Proxy.Type.SOCKS,
            java.net.InetSocketAddress("127.0.0.1", port)
        )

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
    fun getClient(): OkHttpClient {
        // When forced but no bundled client exists, control falls through to the normal selection
        // below.
        if (forceBundledProxy) {
            getOrCreateBundledTrustTunnelClient()?.let { return it }
        }
        val vpnWasRunning = MmkvManager.decodeSettingsBool("vpn_was_running")
        val trustTunnelWasRunning = MmkvManager.decodeSettingsBool("tt_vpn_was_running")
        val fallback = if (preferFastDirect) directFastClient else directClient
        // TrustTunnel takes precedence over the plain VPN flag; if no bundled client can be made,
        // the direct fallback is used, not the SOCKS proxy.
        if (trustTunnelWasRunning) {
            getOrCreateBundledTrustTunnelClient()?.let { return it }
        } else if (vpnWasRunning) {
            return getOrCreateProxyClient()
        }
        return fallback
    }

    // ============ Endpoints ============

    internal fun executeGetVpnConfig(client: OkHttpClient, token: String, trigger: String?, via: String): VpnConfigResponse {
        // Computed before the fetch saves new entries, so a first successful fetch still reports
        // "first_run".
        val triggerValue = trigger ?: if (VpnEntriesStore.current() == null) "first_run" else "refetch"
        val analyticsProps = mapOf("trigger" to triggerValue, "via" to via)
        Asmo360AnalyticsApi.reportCritical("config_requested", extras = analyticsProps)
        Asmo360AnalyticsApi.reportInteractionWithNet(
            NetworkState.current(),
            "config_attempt",
            value = configAttemptCounter.incrementAndGet().toString(),
        )
        val request = Request.Builder()
            .url("$BASE_URL/vpn/config")
            .header("Authorization", "Bearer $token")
            .header("X-ASMO-Client-Caps", "entries-v1")
            .get()
            .build()
        // Transport failures are reported with a classified stage and then rethrown unchanged.
        val response = try {
            FirebasePerfOkHttpClient.execute(client.newCall(request))
        } catch (e: Exception) {
            Asmo360AnalyticsApi.reportConfigFailedStage(ConfigFailureClassifier.stageFor(e))
            throw e
        }
        // The body is read before the status check so error responses can be parsed below.
        val bodyText = response.body?.string()
        if (bodyText == null) {
            Asmo360AnalyticsApi.reportConfigFailedStage("config_failed_network")
            throw Exception("Empty response")
        }
        if (!response.isSuccessful) {
            Log.e("ApiService", "getVpnConfig failed: HTTP ${response.code}, body: $bodyText")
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
            } catch (e: Exception) {
                ErrorResponse("Request failed: ${response.code}")
            }
            val limit = error.limit
            val current = error.current
            // Device-limit errors become DeviceLimitException only when the server sent both
            // counts; otherwise the generic exception is thrown.
            if (response.code == 403 && error.reason == "device_limit" && limit != null && current != null) {
                throw DeviceLimitException(limit, current, error.error)
            }
            if (response.code == 403 && error.reason == "premium_required") {
                // The premium flag is set on this 403 and cleared on any successful fetch.
                PremiumGate.set(true)
                throw PremiumRequiredException()
            }
            throw Exception(error.error)
        }
        PremiumGate.set(false)
        val config = gson.fromJson(bodyText, VpnConfigResponse::class.java)
        // Entries are saved only when the block parses; an unparsable block leaves the stored
        // entries untouched.
        VpnEntriesBlock.parse(config.entries)?.let { VpnEntriesStore.save(it) }
        ClientPolicy.apply(config.policy)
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
                VpnLocationStore.adoptAssignedGroup(group, false)
            }
        }
        config.locationChanged?.let { moved ->
            Log.w("ApiService", "getVpnConfig: server moved user to ${moved.group} (${moved.location})")
            VpnLocationStore.recordLocationChanged(moved)
        }
        val subscriptionUrl = config.subscriptionUrl
        // Both branches return the config; they differ only in which analytics event is sent.
        if (subscriptionUrl != null && !subscriptionUrl.isBlank()) {
            val entriesVersion = VpnEntriesStore.current()?.v
            Asmo360AnalyticsApi.reportCritical(
                "config_received",
                extras = analyticsProps + mapOf<String, Any?>("cfgFrom" to "config", "entriesV" to entriesVersion),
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
        // Lowercasing with Locale.ROOT keeps the result independent of the device language, for
        // example under a Turkish locale.
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        val payload = mutableMapOf<String, Any>(
            "email" to normalizedEmail,
            "password" to password,
            "platform" to "android_site",
            "clientApp" to "dalrinia",
        )
        // The flag is sent only when true, so a plain login carries no confirmMerge key.
        if (confirmMerge) {
            payload["confirmMerge"] = true
        }
        val body = gson.toJson(payload).toRequestBody(JSON)
        val builder = Request.Builder().url("$BASE_URL/auth/login").post(body)
        // A blank token is treated as absent and no Authorization header is sent.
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
        } catch (e: Exception) {
            ErrorResponse("Request failed: ${response.code}")
        }
        throw HttpException(response.code, error.error, error.code)
    }

    internal fun getGiftBase(): String = StringTable.webBaseUrl() + "/gift-cards"

    /**
     * Runs a gift-card request and parses the body as [type]; error bodies become
     * [GiftCardApiException].
     */
    internal fun <T> giftCall(request: Request, type: Class<T>): T {
        // use closes the response on every path, including the thrown exceptions.
        return FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val errorBody = try {
                    gson.fromJson(text, GiftCardErrorBody::class.java)
                } catch (e: Exception) {
                    null
                }
                throw GiftCardApiException(response.code, errorBody?.code ?: errorBody?.error, errorBody?.message)
            }
            // A successful response with a blank body is rejected instead of being passed to Gson.
            if (text.isBlank()) {
                throw Exception("Empty response")
            }
            gson.fromJson(text, type)
        }
    }

    /** URL-encoded language code of the app locale, falling back to the system locale. */
    internal fun giftLang(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        // An empty app-locale list falls back to the system locale.
        val locale = (if (locales.isEmpty) null else locales.get(0)) ?: SystemLocale.primary()
        return URLEncoder.encode(locale.language.lowercase(Locale.ROOT), "UTF-8")
    }

    internal fun httpExceptionFor(code: Int, body: String, fallback: String): HttpException {
        val error = try {
            gson.fromJson(body, ErrorResponse::class.java)
        } catch (e: Exception) {
            null
        }
        // Without a parsable error message the text is built from the fallback, e.g. "Load failed"
        // and 500 give "Load failed: 500".
        return HttpException(code, error?.error ?: "$fallback: $code", error?.code)
    }

    /**
     * Reads at most [limit] bytes from [stream], stopping early at end of stream.
     */
    @Throws(IOException::class)
    internal fun readNBytesCompat(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // A limit of zero or less returns an empty array without reading.
        while (out.size() < limit) {
            // Each read asks for at most what is still missing: with a limit of 10000 the first
            // read asks for 8192 and the next for at most 1808.
            val read = stream.read(buf, 0, minOf(8192, limit - out.size()))
            // A short read is kept and the loop continues; only -1 ends it before the limit.
            if (read < 0) break
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

}
