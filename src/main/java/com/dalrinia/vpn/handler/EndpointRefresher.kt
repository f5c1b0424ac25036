/*
 * Keeps a local list of VPN endpoints fresh by fetching them from an API at most once per 24
 * hours. Each fetched entry is validated, the list is capped, and the result is stored as JSON in
 * MMKV. Readers merge this cache with remote-config and bundled endpoints into one list, where the
 * earlier source wins on each domain:port. A probe count from the same response is stored too and
 * read back with a default. The refresh timestamp is written only after a successful cache, so
 * failed or empty fetches are retried on the next call.
 */
package com.dalrinia.vpn.handler

import android.util.Log
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.VpnEndpointDto
import com.dalrinia.vpn.subscription.VpnEndpointsResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.dalrinia.vpn.subscription.getVpnEndpoints

/**
 * Fetches fresh VPN endpoints from the API endpoint and caches them locally.
 */
object EndpointRefresher {

    private const val TAG = "EndpointRefresher"
    private const val KEY_CACHED_ENDPOINTS = "tt_cached_endpoints"
    private const val KEY_LAST_REFRESH = "tt_endpoints_last_refresh"
    private const val KEY_PARALLEL_PROBE_COUNT = "tt_parallel_probe_count"
    private const val DEFAULT_PARALLEL_PROBE_COUNT = 3
    private const val MAX_API_ENDPOINTS = 20
    private const val REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L

    private val gson = Gson()

    data class EndpointDto(
        val domain: String,
        val port: Int = 8444,
        val protocol: String = "http2",
    )

    /** Refresh endpoints from API if enough time has passed. */
    suspend fun refreshIfNeeded(apiBase: String?) {
        val mmkv = getMmkv()
        // With no stored timestamp, lastRefresh is 0, so the first call always passes the interval
        // check. If the last refresh was 10 hours ago, the gap of 36,000,000 ms is below
        // 86,400,000, so the call returns early.
        val lastRefresh = mmkv?.decodeLong(KEY_LAST_REFRESH, 0L) ?: 0L
        if (System.currentTimeMillis() - lastRefresh < REFRESH_INTERVAL_MS) return
        if (apiBase == null) return

        try {
            val response = ApiService.getVpnEndpoints(apiBase) ?: return
            val rawList = response.endpoints ?: return

            // Save parallel probe count if present and valid
            val probeCount = response.parallelProbeCount
            // Counts outside 1..10 leave any earlier saved value in place. A valid count is saved
            // even if every endpoint is rejected later, but not when the endpoints list is null.
            if (probeCount != null && probeCount in 1..10) {
                getMmkv()?.encode(KEY_PARALLEL_PROBE_COUNT, probeCount)
            }

            // Hardening: cap list size, validate each entry before caching
            val safeList = rawList.take(MAX_API_ENDPOINTS)
                .mapNotNull { dto ->
                    val domain = dto.domain ?: return@mapNotNull null
                    // Entries with no domain are dropped. A missing port or protocol falls back to
                    // the same defaults that EndpointDto uses.
                    val port = dto.port ?: 8444
                    val protocol = dto.protocol ?: "http2"
                    // The cap of 20 applies before validation. If 5 of the first 20 entries are
                    // rejected, only 15 are kept, even when later entries were valid.
                    if (!BundledConfigs.isValidRemoteEndpoint(domain, port, protocol)) {
                        Log.w(TAG, "Rejected invalid API endpoint: $domain:$port")
                        return@mapNotNull null
                    }
                    BundledConfigs.Endpoint(domain, port, protocol)
                }
            // An empty result keeps the previous cache and timestamp.
            if (safeList.isNotEmpty()) {
                cacheEndpoints(safeList)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refresh endpoints from API", e)
        }
    }

    /** Get all endpoints: cached → remote config → bundled fallback, without duplicates. */
    fun getAllEndpoints(): List<BundledConfigs.Endpoint> {
        val seen = mutableSetOf<String>()
        val result = mutableListOf<BundledConfigs.Endpoint>()

        fun addIfNew(e: BundledConfigs.Endpoint) {
            // The key ignores protocol, so a later source's entry with the same domain and port
            // but another protocol is dropped.
            val key = "${e.domain}:${e.port}"
            if (seen.add(key)) result.add(e)
        }

        // 1. Cached endpoints from API refresh (highest priority)
        val cached = getCachedEndpoints()
        cached.forEach { addIfNew(it) }

        // 2. Remote config endpoints
        val remote = RemoteConfigManager.getEndpoints()
        remote.forEach { addIfNew(it) }

        // 3. Bundled fallback
        BundledConfigs.ENDPOINTS.forEach { addIfNew(it) }

        return result
    }

    /** Read cached endpoints from MMKV. Applies hardening: cap list size + validate. */
    fun getCachedEndpoints(): List<BundledConfigs.Endpoint> {
        return try {
            val json = getMmkv()?.decodeString(KEY_CACHED_ENDPOINTS) ?: return emptyList()
            // TypeToken carries the generic element type that erasure would otherwise lose.
            val type = object : TypeToken<List<EndpointDto>>() {}.type
            // Stored entries are validated again on every read. orEmpty covers JSON that decodes
            // to null.
            gson.fromJson<List<EndpointDto>>(json, type)
                .orEmpty()
                .take(MAX_API_ENDPOINTS)
                .filter { BundledConfigs.isValidRemoteEndpoint(it.domain, it.port, it.protocol) }
                .map { BundledConfigs.Endpoint(it.domain, it.port, it.protocol) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode cached endpoints", e)
            emptyList()
        }
    }

    /** Get the saved parallel probe count (default 3). */
    fun getParallelProbeCount(): Int {
        return getMmkv()?.decodeInt(KEY_PARALLEL_PROBE_COUNT, DEFAULT_PARALLEL_PROBE_COUNT)
            ?: DEFAULT_PARALLEL_PROBE_COUNT
    }

    private fun cacheEndpoints(endpoints: List<BundledConfigs.Endpoint>) {
        try {
            val dtos = endpoints.map { EndpointDto(it.domain, it.port, it.protocol) }
            // The endpoints are encoded before the timestamp. If that first encode throws, the
            // timestamp stays old and the next refresh tries again.
            getMmkv()?.encode(KEY_CACHED_ENDPOINTS, gson.toJson(dtos))
            getMmkv()?.encode(KEY_LAST_REFRESH, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache endpoints", e)
        }
    }

    private fun getMmkv(): MMKV = MMKV.defaultMMKV()
}
