package com.dalrinia.vpn.subscription

import app.core.ApiHostFailoverInterceptor
import android.os.Build
import androidx.core.net.toUri
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiService {

    companion object {
        private lateinit var API_HOST: String
        private lateinit var JSON : MediaType

        /**
         * null means nothing is cached. The second element may itself be null when there is only a
         * status.
         */
        @Volatile internal var cachedDetailedStatus: Pair<SubscriptionManager.SubscriptionStatus, DetailedSubscriptionStatus?>? = null
        @Volatile private var proxyClient: OkHttpClient? = null
        @Volatile private var lastProxyPort: Int = 0
        /** Кэш клиента для фиксированного IP: пара (ip, client). */
        @Volatile private var limitedClientForIp: Pair<String, OkHttpClient>? = null
    }

    /** Сбросить прокси-клиент. */
    fun invalidateProxyClient() {
        // While proxyClient is null, both ViaBundledTrustTunnel methods return null.
        proxyClient = null
        lastProxyPort = 0
    }

    /** Сбросить локальный кеш статуса подписки. */
    fun invalidateSubscriptionCache() {
        cachedDetailedStatus = null
    }


    /**
     * Клиент только на API_HOST по фиксированному IP (свой Dns вместо системного), с таймаутами.
     * Кэшируется по IP; при пустом IP возвращается обычный клиент.
     */
    @Synchronized
    fun limitedDirectIpClient(ip: String?): OkHttpClient {
        // A null or blank IP falls back to getClient() and leaves limitedClientForIp untouched.
        if (ip == null || ip.isBlank()) return getClient()
        // Only one IP is cached at a time. The same IP reuses the client, and a different IP
        // builds a new client that replaces the cached one.
        limitedClientForIp?.let { (cachedIp, client) -> if (cachedIp == ip) return client }
        // API_HOST is copied once here, so a cached client keeps matching the host it was built
        // with. Reading API_HOST before it is assigned throws, because it is lateinit.
        val api = API_HOST
        // API_HOST резолвится в заданный IP, остальные хосты — через системный DNS
        val ipDns = object : Dns {
            // For an IP literal, getByName parses the address and does no lookup. Only the exact
            // string API_HOST is pinned to that address.
            override fun lookup(hostname: String): List<InetAddress> =
                if (hostname == api) listOf(InetAddress.getByName(ip)) else Dns.SYSTEM.lookup(hostname)
        }
        val builder = OkHttpClient.Builder()
            .connectTimeout(4000, TimeUnit.MILLISECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        // OkHttp runs interceptors in the order they are added, so anything configure adds runs
        // before AuthInterceptor.
        ApiHostFailoverInterceptor.instance.configure(builder, ipDns)
        builder.addInterceptor(AuthInterceptor())
        // Certificate pinning is applied only when asmo360CertPinner() returns a non-null pinner.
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
        // The cache is written only after build() succeeds. @Synchronized stops two callers from
        // building clients for the same IP at once.
        limitedClientForIp = Pair(ip, client)
        return client
    }


    /**
     * Returns the body only for a 2xx response, and null for any other status. Network errors from
     * execute propagate to the caller.
     */
    fun postJsonForBody(url: String, json: String, headers: Map<String, String>): String? {
        val builder = Request.Builder().url(url).post(json.toRequestBody(JSON))
        headers.forEach { (k, v) -> builder.header(k, v) }
        FirebasePerfOkHttpClient.execute(getClient().newCall(builder.build())).use { response ->
            return if (response.isSuccessful) response.body?.string() else null
        }
    }


    /**
     * Posts an empty body with the JSON media type. Any exception yields false.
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
            // Exceptions here are caught, unlike in the GET helpers, which let them propagate.
            false
        }
    }

    /** GET с параметрами deviceId, locationId и healthPassed. */
    suspend fun getVpnAssignment(idToken: String, deviceId: String, locationId: String, healthPassed: Boolean): VpnAssignment? = withContext(Dispatchers.IO) {
        val base = ApiConfig.USERS_VPN_ASSIGNMENT_URL.toUri()
            .buildUpon()
            .appendQueryParameter("deviceId", deviceId)
            .appendQueryParameter("locationId", locationId)
            .appendQueryParameter("healthPassed", if (healthPassed) "true" else "false")
            .build().toString()
        // Uses directOnlyClient() instead of getClient(), which every other request here uses.
        val client = directOnlyClient()
        // At most two attempts. Only an exception leads to the second one; a non-2xx status, a
        // missing body or a missing "method" returns null at once.
        for (attempt in 0..1) {
            val request = Request.Builder().url(base).addHeader("Authorization", "Bearer $idToken").get().build()
            try {
                FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val body = response.body?.string() ?: return@withContext null
                    val json = JSONObject(body)
                    // A missing "method" object yields null. A missing id or name defaults to "".
                    val method = json.optJSONObject("method")?.let { m ->
                        VpnConnectionMethod(id = m.optString("id", ""), name = m.optString("name", ""))
                    } ?: return@withContext null
                    return@withContext VpnAssignment(method = method)
                }
            } catch (_: Exception) {
            }
        }
        null
    }

    /** XRay и TrustTunnel в одном ответе (type/data). */
    suspend fun getVpnConfig(idToken: String, locationId: String?): VpnConfigResult? = withContext(Dispatchers.IO) {
        val url = ApiConfig.VPN_CONFIG_URL.toUri()
            .buildUpon()
            .apply { locationId?.let { loc -> appendQueryParameter("locationId", loc) } }
            .build().toString()
        // Same two-attempt rule: only an exception retries. An HTTP failure, a missing "data", an
        // unknown "type" or a blank "config" ends the call with null.
        for (attempt in 0..1) {
            try {
                val request = Request.Builder().url(url).addHeader("Authorization", "Bearer $idToken").get().build()
                val responseBody = FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
                    if (!response.isSuccessful) return@withContext null
                    response.body?.string()
                } ?: return@withContext null
                // Surrounding whitespace is stripped before the body is parsed.
                val trimmed = responseBody.trim()
                val json = JSONObject(trimmed)
                val type = json.optString("type", "")
                val data = json.optJSONObject("data") ?: return@withContext null
                when (type) {
                    "xray" -> {
                        val config = data.optString("config", "").takeIf { it.isNotBlank() } ?: return@withContext null
                        return@withContext VpnConfigResult.Xray(
                            config = config,
                            sni = data.optString("sni", "").takeIf { it.isNotBlank() },
                            endpoint = data.optString("endpoint", "").takeIf { it.isNotBlank() },
                        )
                    }
                    "trusttunnel" -> {
                        val tunnelConfig = data.optString("config", "").takeIf { it.isNotBlank() } ?: return@withContext null
                        return@withContext VpnConfigResult.TrustTunnel(config = tunnelConfig)
                    }
                    else -> return@withContext null
                }
            } catch (_: Exception) {
            }
        }
        null
    }

    suspend fun getUsageStats(idToken: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ApiConfig.USERS_USAGE_STATS_URL)
            .addHeader("Authorization", "Bearer $idToken")
            .get()
            .build()
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            val body = if (response.isSuccessful) response.body?.string() else null
            // A non-2xx status yields an empty object. A malformed body throws JSONException, and
            // network errors propagate.
            JSONObject(body ?: "{}")
        }
    }

    suspend fun getUserDevices(idToken: String): JSONArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ApiConfig.USERS_DEVICES_URL)
            .addHeader("Authorization", "Bearer $idToken")
            .get()
            .build()
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            val body = if (response.isSuccessful) response.body?.string() else null
            // A non-2xx status yields an empty array. A malformed body throws JSONException.
            JSONArray(body ?: "[]")
        }
    }

    suspend fun getUserProfile(idToken: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ApiConfig.USERS_PROFILE_URL)
            .addHeader("Authorization", "Bearer $idToken")
            .get()
            .build()
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            val body = if (response.isSuccessful) response.body?.string() else null
            JSONObject(body ?: "{}")
        }
    }

    suspend fun getVpnConfigUpdates(idToken: String, sinceVersion: Long, lastUpdatedAt: Long?, locationId: String?): String? = withContext(Dispatchers.IO) {
        val url = ApiConfig.VPN_CONFIG_UPDATES_URL.toUri()
            .buildUpon()
            .appendQueryParameter("sinceVersion", sinceVersion.toString())
            .apply {
                // sinceVersion is always sent. lastUpdatedAt and locationId are added only when
                // non-null.
                lastUpdatedAt?.let { appendQueryParameter("lastUpdatedAt", it.toString()) }
                locationId?.let { appendQueryParameter("locationId", it) }
            }
            .build().toString()
        val request = Request.Builder().url(url).addHeader("Authorization", "Bearer $idToken").get().build()
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    /** Запрос vpn-config через клиент TrustTunnel прокси; без прокси-клиента — null. */
    suspend fun getVpnConfigViaBundledTrustTunnel(idToken: String, locationId: String?): String? = withContext(Dispatchers.IO) {
        // proxyClient is read once, so the whole call uses one client even if
        // invalidateProxyClient runs meanwhile.
        val client = proxyClient ?: return@withContext null
        val url = ApiConfig.VPN_CONFIG_URL.toUri()
            .buildUpon()
            .apply { locationId?.let { loc -> appendQueryParameter("locationId", loc) } }
            .build().toString()
        val request = Request.Builder().url(url).addHeader("Authorization", "Bearer $idToken").get().build()
        FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    suspend fun getVpnEndpoints(idToken: String): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ApiConfig.VPN_ENDPOINTS_URL)
            .addHeader("Authorization", "Bearer $idToken")
            .get()
            .build()
        FirebasePerfOkHttpClient.execute(getClient().newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    suspend fun getVpnLocations(idToken: String, deviceId: String): String? = withContext(Dispatchers.IO) {
        val url = ApiConfig.VPN_LOCATIONS_URL.toUri()
            .buildUpon()
            .appendQueryParameter("deviceId", deviceId)
            .build().toString()
        val request = Request.Builder().url(url).addHeader("Authorization", "Bearer $idToken").get().build()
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
        // A null body becomes an empty JSONObject, so a failed call and an empty reply look the
        // same to callers.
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
        postJsonForBody(ApiConfig.AUTH_EMAIL_LOGIN_URL, json, emptyMap())
    }

    /** Вход по email через клиент TrustTunnel прокси; без прокси-клиента — null. */
    suspend fun loginWithEmailViaBundledTrustTunnel(email: String, password: String): String? = withContext(Dispatchers.IO) {
        val client = proxyClient ?: return@withContext null
        val json = JSONObject().put("email", email).put("password", password).toString()
        // This request sends only email and password, with no deviceId, register flag or extra
        // headers.
        val request = Request.Builder().url(ApiConfig.AUTH_EMAIL_LOGIN_URL).post(json.toRequestBody(JSON)).build()
        FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    suspend fun logoutEverywhere(idToken: String): Boolean = withContext(Dispatchers.IO) {
        // Success means any 2xx response. An empty body still counts, because string() returns ""
        // rather than null.
        postJsonForBody(ApiConfig.AUTH_LOGOUT_EVERYWHERE_URL, "{}", mapOf("Authorization" to "Bearer $idToken")) != null
    }

    suspend fun markGiftNoticeShown(idToken: String, giftId: String): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject().put("giftId", giftId).toString()
        postJsonForBody(ApiConfig.USERS_GIFT_NOTICE_SHOWN_URL, json, mapOf("Authorization" to "Bearer $idToken")) != null
    }

    suspend fun mergeAccounts(idToken: String, sourceUserId: Int, targetUserId: Int): JSONObject = withContext(Dispatchers.IO) {
        val json = JSONObject().put("sourceUserId", sourceUserId).put("targetUserId", targetUserId).toString()
        JSONObject(postJsonForBody(ApiConfig.USERS_MERGE_ACCOUNTS_URL, json, mapOf("Authorization" to "Bearer $idToken")) ?: "{}")
    }

    suspend fun postDiagnostics(idToken: String, payload: Map<String, Any>): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject(payload).toString()
        postJsonForBody(ApiConfig.DIAGNOSTICS_URL, json, mapOf("Authorization" to "Bearer $idToken")) != null
    }

}
