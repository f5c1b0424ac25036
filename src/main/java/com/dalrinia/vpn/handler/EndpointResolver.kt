package com.dalrinia.vpn.handler

import android.util.Log
import com.dalrinia.vpn.config.BundledConfigs
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Resolves the best VPN endpoint for the current network conditions.
 *
 * Algorithm:
 *  1. Single endpoint -> try directly.
 *  2. Multiple endpoints -> probe them in batches of [parallelCount] (parallel within a batch).
 *  3. As soon as the fastest reachable endpoint so far is "fast enough" (RTT < 300 ms), stop probing and use it.
 *  4. Otherwise, use the fastest reachable endpoint overall.
 *  5. If all fail, return null (caller must fall back or abort).
 */
class EndpointResolver(
    private val probeTimeoutMs: Long = 10000L,
    private val parallelCount: Int = 3
) {
    companion object {
        private const val TAG = "EndpointResolver"
    }

    data class ProbeResult(
        val endpoint: BundledConfigs.Endpoint,
        val reachable: Boolean,
        val latencyMs: Long = -1
    )

    /**
     * Probe a single endpoint via raw TCP socket connect (DNS + connect). Server-side protocol-level
     * failures are not detectable here.
     */
    suspend fun probe(endpoint: BundledConfigs.Endpoint): ProbeResult = withContext(Dispatchers.IO) {
        val socket = Socket()
        try {
            val startMs = System.currentTimeMillis()
            // Socket.connect takes an Int, so longer timeouts are capped at Int.MAX_VALUE instead
            // of overflowing. The address is built after startMs, so the measured latency includes
            // DNS resolution.
            socket.connect(InetSocketAddress(endpoint.domain, endpoint.port), probeTimeoutMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            val latency = System.currentTimeMillis() - startMs
            Log.w(TAG, "Probe ${endpoint.domain}:${endpoint.port} OK (${latency}ms)")
            ProbeResult(endpoint, reachable = true, latencyMs = latency)
        } catch (e: IOException) {
            Log.w(TAG, "Probe ${endpoint.domain}:${endpoint.port} FAILED: ${e.message}")
            ProbeResult(endpoint, reachable = false)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Probe ${endpoint.domain}:${endpoint.port} INVALID: ${e.message}")
            ProbeResult(endpoint, reachable = false)
        } finally {
            // Closing in finally frees the socket on success and failure alike; close errors are
            // dropped so they cannot replace the result.
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Resolve the best endpoint from a list.
     * Returns the chosen endpoint, or null if none are reachable.
     */
    suspend fun resolve(endpoints: List<BundledConfigs.Endpoint>): BundledConfigs.Endpoint? {
        if (endpoints.isEmpty()) return null
        // A single endpoint is returned whenever it is reachable, with no 300 ms check.
        if (endpoints.size == 1) {
            val result = probe(endpoints[0])
            return if (result.reachable) result.endpoint else null
        }

        val allResults = mutableListOf<ProbeResult>()

        // Process in batches; exit early if we find a "smart" endpoint (fast enough)
        for (batch in endpoints.chunked(parallelCount)) {
            val batchResults = coroutineScope {
                // Each batch waits for its slowest probe, up to probeTimeoutMs, before the next
                // batch starts.
                batch.map { async { probe(it) } }.awaitAll()
            }
            allResults.addAll(batchResults)

            // Early exit: the fastest reachable endpoint so far is fast enough -> stop and use it
            val fastest = allResults
                .filter { it.reachable }
                .minByOrNull { it.latencyMs }
            if (fastest != null && fastest.latencyMs < 300L) {
                return fastest.endpoint
            }
        }

        // No smart endpoint found; use the fastest overall
        val best = allResults.filter { it.reachable }.minByOrNull { it.latencyMs }
        if (best == null) {
            Log.w(TAG, "No reachable endpoints found out of ${endpoints.size}")
        }
        return best?.endpoint
    }
}
