/*
 * Builds a widget snapshot of the device's apparent public IPv4 address with country, city and
 * ISP. fetch reads the VPN status, drops idle pooled connections, then asks the providers in order
 * until one returns a public address. When the status is ASMO_ON, that result is replaced with the
 * address of the server selected in MmkvManager, with geo data from AsmoInfraEntries or an
 * ip-api.com lookup of that address. One OkHttpClient and one Gson instance are shared by every
 * call, and requests use blocking execute(), so fetch blocks its calling thread. Failures in the
 * lookup steps are logged and become null or blank fields, not exceptions.
 */
package com.dalrinia.vpn.widget

import android.content.Context
import android.util.Log
import app.core.ApiEndpoints
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.handler.MmkvManager
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Fetcher for the widget: looks up the public IP with its country, city and
 * ISP. When an ASMO server is active, the active server's IP is reported
 * instead, with geo data from AsmoInfraEntries or ip-api.com.
 */
object VpnWidgetIpFetcher {

    private const val TAG = "VpnWidgetIpFetcher"

    /**
     * Connect and read phases are each capped at 5 seconds per request.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the JSON key names per service so one parser handles different response shapes; for
     * example ipapi.co reports the ISP under "org" and ip-api.com under "isp".
     */
    data class Provider(
        val label: String,
        val url: String,
        val ipField: String,
        val countryField: String,
        val countryCodeField: String,
        val cityField: String,
        val ispField: String,
    )

    private val IP_FORMAT = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$".toRegex()

    /**
     * Order matters: fetchDirect tries these top to bottom and stops at the first usable answer.
     */
    private val providers = listOf(
        Provider(
            label = "ip-api.com",
            url = "http://ip-api.com/json/?fields=status,country,countryCode,city,isp,query",
            ipField = "query", countryField = "country",
            countryCodeField = "countryCode", cityField = "city", ispField = "isp",
        ),
        Provider(
            label = "ip-api.com HTTPS",
            url = "https://ip-api.com/json/?fields=status,country,countryCode,city,isp,query",
            ipField = "query", countryField = "country",
            countryCodeField = "countryCode", cityField = "city", ispField = "isp",
        ),
        Provider(
            label = "ipapi.co",
            url = "https://ipapi.co/json/",
            ipField = "ip", countryField = "country_name",
            countryCodeField = "country_code", cityField = "city", ispField = "org",
        ),
    )

    private val gson = Gson()

    fun fetch(context: Context): VpnWidgetSnapshot {
        val status = VpnStatusDetector.detect(context)
        Log.w(TAG, "fetch start, status=$status")

        // Closes idle connections left from earlier calls, so the lookups below open new ones; any
        // exception here is ignored.
        try { client.connectionPool.evictAll() } catch (_: Exception) {}

        val direct = fetchDirect(status)
        val snapshot = applyAsmoOverride(direct, status, context)
        // Reference comparison: applyAsmoOverride returns the same instance only when the status
        // is not ASMO_ON, so any copy, blank ones included, counts as an override.
        if (snapshot !== direct) {
            Log.w(TAG, "applied ASMO override: ip=${snapshot.ip} cc=${snapshot.countryCode}")
        }
        return snapshot
    }

    // While connected through ASMO, report the active server's IP instead of
    // the directly fetched one, with country/city taken from the
    // AsmoInfraEntries map when the IP is known there.
    private fun applyAsmoOverride(
        direct: VpnWidgetSnapshot,
        status: VpnStatus,
        context: Context,
    ): VpnWidgetSnapshot {
        // Any other status keeps the directly fetched snapshot unchanged.
        if (status != VpnStatus.ASMO_ON) return direct
        val active = readActiveServer()
        if (active == null) {
            Log.w(TAG, "applyAsmoOverride: ASMO_ON but no active server in MMKV")
            // The direct address is cleared rather than shown while ASMO is on but no server is
            // known.
            return direct.asmoBlank()
        }
        val ip = resolveProfileToIp(active)
        if (ip == null) {
            Log.w(TAG, "applyAsmoOverride: could not resolve active server")
            return direct.asmoBlank()
        }

        // A known entry needs no network call, and its label is shown as the ISP.
        val seed = AsmoInfraEntries.findByIp(ip)
        if (seed != null) {
            return direct.copy(
                ip = ip,
                country = seed.country,
                countryCode = seed.countryCode,
                city = seed.city,
                isp = seed.label,
                vpnStatus = status,
            )
        }

        // IP not in AsmoInfraEntries → look up its geo data via ip-api.com.
        val geo = fetchGeoForIp(ip)
        // If the geo lookup fails, the server address is still reported with null location fields;
        // fetchedAt stays from the direct fetch.
        return direct.copy(
            ip = ip,
            country = geo?.country ?: null,
            countryCode = geo?.countryCode ?: null,
            city = geo?.city ?: null,
            isp = "ASMO",
            vpnStatus = status,
        )
    }

    /**
     * Keeps fetchedAt from the receiver and forces the status to ASMO_ON.
     */
    private fun VpnWidgetSnapshot.asmoBlank(): VpnWidgetSnapshot = copy(
        ip = null, country = null, countryCode = null, city = null,
        isp = "ASMO", vpnStatus = VpnStatus.ASMO_ON,
    )

    /**
     * If every provider fails, the result is EMPTY stamped with the status and the current time.
     */
    private fun fetchDirect(status: VpnStatus): VpnWidgetSnapshot {
        for (p in providers) {
            val snap = tryProvider(p, status) ?: continue
            Log.w(TAG, "fetchDirect SUCCESS via ${p.label}: ip=${snap.ip}")
            return snap
        }
        Log.w(TAG, "fetchDirect: all providers failed");
        return VpnWidgetSnapshot.EMPTY.copy(vpnStatus = status, fetchedAt = System.currentTimeMillis())
    }

    /**
     * Returns a snapshot only when a response has a non-blank countryCode; a successful reply
     * without one moves on to the next URL.
     */
    private fun fetchGeoForIp(ip: String): VpnWidgetSnapshot? {
        // Query ip-api.com for the given IP, HTTPS first, then plain HTTP.
        val urls = listOf(
            "https://ip-api.com/json/$ip?fields=status,country,countryCode,city",
            "http://ip-api.com/json/$ip?fields=status,country,countryCode,city",
        )
        for (url in urls) {
            try {
                val request = Request.Builder().url(ApiEndpoints.hostUrl(url)).get().build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "fetchGeoForIp $url → HTTP ${resp.code}")
                        // return@use leaves only the use block, so the loop goes on to the next
                        // URL.
                        return@use
                    }
                    val body = resp.body?.string() ?: return@use
                    val root = gson.fromJson(body, Map::class.java) as? Map<String, Any?> ?: return@use
                    val country = (root["country"] as? String)?.takeIf { it.isNotBlank() }
                    val countryCode = (root["countryCode"] as? String)?.takeIf { it.isNotBlank() }?.uppercase()
                    val city = (root["city"] as? String)?.takeIf { it.isNotBlank() }
                    if (countryCode != null) {
                        Log.w(TAG, "fetchGeoForIp ok: cc=$countryCode")
                        return VpnWidgetSnapshot(
                            ip = ip,
                            country = country,
                            countryCode = countryCode,
                            city = city,
                            isp = null,
                            vpnStatus = VpnStatus.ASMO_ON,
                            fetchedAt = System.currentTimeMillis(),
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "fetchGeoForIp $url failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        return null
    }

    private fun readActiveServer(): ProfileItem? {
        return try {
            // No selected guid gives null without reading any config.
            val guid = MmkvManager.getSelectServer() ?: return null
            MmkvManager.decodeServerConfig(guid)
        } catch (e: Exception) {
            Log.w(TAG, "readActiveServer failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Resolve a server profile to a public IPv4 address. Profile.server may
     * already be an IP or a hostname that is resolved via DNS.
     */
    private fun resolveProfileToIp(profile: ProfileItem): String? {
        val raw = profile.server.orEmpty().trim()
        if (raw.isBlank()) return null
        if (IP_FORMAT.matches(raw)) return sanitizePublicIp(raw)

        return try {
            // The result may include IPv6 addresses; these fail IP_FORMAT in sanitizePublicIp and
            // are skipped, so the first public IPv4 address wins.
            val addrs = InetAddress.getAllByName(raw)
            Log.w(TAG, "resolveProfileToIp: dns resolved=${addrs.size} first-octets=[${addrs.mapNotNull { it.hostAddress?.substringBefore('.') }.joinToString(",")}]")
            for (addr in addrs) {
                sanitizePublicIp(addr.hostAddress)?.let { return it }
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "resolveProfileToIp: DNS lookup failed (${e.javaClass.simpleName})")
            null
        }
    }

    /** Returns [ip] if it is a valid IPv4 address outside private and reserved ranges, else null. */
    internal fun sanitizePublicIp(ip: String?): String? {
        if (ip.isNullOrBlank() || !IP_FORMAT.matches(ip)) return null
        // The return inside the inline map lambda exits sanitizePublicIp itself with null.
        val octets = ip.split(".").map { it.toIntOrNull() ?: return null }
        if (octets.any { it !in 0..255 }) return null
        // Only the first two octets decide the range checks.
        val (a, b) = octets
        return when {
            a == 0 -> null
            a == 10 -> null
            a == 100 && b in 64..127 -> null
            a == 127 -> null
            a == 169 && b == 254 -> null
            a == 172 && b in 16..31 -> null
            a == 192 && b == 168 -> null
            a in 224..255 -> null
            else -> ip
        }
    }

    /**
     * Returns null on a non-2xx code, missing body, JSON that is not an object, or an ip that is
     * not public; each return null exits the function while use still closes the response.
     */
    private fun tryProvider(p: Provider, status: VpnStatus): VpnWidgetSnapshot? {
        return try {
            val request = Request.Builder().url(ApiEndpoints.hostUrl(p.url)).get().build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "${p.label}: HTTP ${resp.code}")
                    return null
                }
                val body = resp.body?.string() ?: return null
                // Gson parses into a Map; a value that is not a string, such as a number, fails
                // the later String casts and becomes null.
                val root = gson.fromJson(body, Map::class.java) as? Map<String, Any?> ?: return null
                val rawIp = root[p.ipField] as? String
                val ip = sanitizePublicIp(rawIp) ?: run {
                    Log.w(TAG, "${p.label}: rejected ip '$rawIp'")
                    return null
                }
                VpnWidgetSnapshot(
                    ip = ip,
                    country = (root[p.countryField] as? String)?.takeIf { it.isNotBlank() },
                    countryCode = (root[p.countryCodeField] as? String)?.takeIf { it.isNotBlank() }?.uppercase(),
                    city = (root[p.cityField] as? String)?.takeIf { it.isNotBlank() },
                    isp = (root[p.ispField] as? String)?.takeIf { it.isNotBlank() },
                    vpnStatus = status,
                    fetchedAt = System.currentTimeMillis(),
                )
            }
        } catch (e: Exception) {
            // Timeouts, I/O errors and malformed JSON all land here, so the caller just tries the
            // next provider.
            Log.w(TAG, "${p.label} failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
