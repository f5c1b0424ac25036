package com.dalrinia.vpn.handler

import android.os.SystemClock
import android.util.Log
import app.core.SpeedTestProxy
import com.dalrinia.transport.dto.EConfigType
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Speed test backend: latency, multi-stream download and upload throughput,
 * routed through the active tunnel's local SOCKS port. Knows nothing about
 * the UI; callers get plain numbers back.
 *
 * - V2Ray configs are routed via the V2Ray core's local SOCKS inbound.
 * - TrustTunnel configs are routed via a dedicated local proxy
 *   ([SpeedTestProxy]) using the profile's personal credentials.
 */
object SpeedTestEngine {
    private const val TAG = "SpeedTestEngine"
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/124.0.0.0 Mobile Safari/537.36 VpnApp"

    private const val BACKEND = "https://app.vendor.example"

    // `/down?bytes=N` returns N bytes; `/__up` accepts a POST body.
    private const val DOWNLOAD_URL = "https://app.vendor.example/api/speedtest/down?bytes=4000000"
    // Plain GET without payload for the latency leg: measures handshake + RTT, not bandwidth.
    private const val LATENCY_URL = "https://app.vendor.example/api/speedtest/down?bytes=0"
    private const val UPLOAD_URL = "https://speed.cloudflare.com/__up"

    /** Sequential probes per latency measurement; the median is reported. */
    private const val LATENCY_PROBES = 3
    /** Parallel streams per phase. */
    const val STREAMS = 8
    /**
     * Must match the bytes= value in DOWNLOAD_URL, or byte-based progress will not reach 1 when
     * the downloads finish.
     */
    const val DOWNLOAD_BYTES_PER_STREAM = 4_000_000L       // 32 MB / phase
    const val UPLOAD_BYTES_PER_STREAM = 1_000_000L         // 8 MB / phase
    private const val PER_STREAM_TIMEOUT_S = 12L

    /** Delay between the starts of consecutive streams. */
    private const val STAGGER_MS = 60L

    /** Progress-publish cadence. */
    private const val PROGRESS_TICK_MS = 80L

    /** Hard per-phase budget, in ms. */
    private const val PHASE_TIMEOUT_MS = 15_000L

    /**
     * Slow-start cutoff: bytes received before this much time has passed in a
     * stream are excluded from the steady-state rate.
     */
    const val SLOW_START_CUTOFF_MS = 1_500L

    // Set while a TrustTunnel test runs; stopped in releaseRouting().
    @Volatile
    private var ttProxy: SpeedTestProxy? = null

    /** @return phase throughput in Mbps, summed over all [STREAMS] streams with the slow-start cutoff. */
    private suspend fun runPhase(
        routing: Routing,
        label: String,
        bytesPerStream: Long,
        onProgress: suspend (Float) -> Unit,
        streamRunner: (
            client: OkHttpClient, cumulativeBytes: AtomicLong,
            cutoffBytes: AtomicLong, cutoffMs: AtomicLong,
            tracker: CallTracker, index: Int,
        ) -> StreamResult,
    ): Double = withContext(Dispatchers.IO) {
        // Used only for the byte-based progress fraction. Download: 4,000,000 × 8 = 32,000,000
        // bytes; upload: 1,000,000 × 8 = 8,000,000 bytes.
        val totalExpected = bytesPerStream * STREAMS
        val cumulative = AtomicLong(0)
        // -1 means no stream has run for SLOW_START_CUTOFF_MS yet. The first stream that does
        // swaps in the phase-wide cumulative byte count at that moment.
        val cutoffBytes = AtomicLong(-1)
        val cutoffMs = AtomicLong(0)
        val streamsDone = AtomicInteger(0)

        val tracker = CallTracker()
        val clients = List(STREAMS) { newPerStreamClient(routing) }

        // Watchdog: cancels all in-flight calls 0.5 s before PHASE_TIMEOUT_MS.
        val watchdog = launch {
            // Stream runners are plain blocking functions, so coroutine cancellation cannot stop a
            // read in progress; cancelling their calls makes those reads throw. Firing at 14,500
            // ms gives the streams 500 ms to unwind before withTimeoutOrNull gives up.
            delay(PHASE_TIMEOUT_MS - 500L)
            Log.e(TAG, "$label watchdog firing — cancelling in-flight calls")
            tracker.cancelAll()
        }

        val phaseStart = SystemClock.elapsedRealtime()
        // Null on timeout. The per-stream results are then lost, but the rate below is still
        // computed from the shared counters.
        val maybeResults = withTimeoutOrNull(PHASE_TIMEOUT_MS) {
            coroutineScope {
                // Inner progress watcher — ends when streams finish.
                val watcher = launch {
                    while (isActive) {
                        val byByte = cumulative.get() / totalExpected.toFloat()
                        val byStream = streamsDone.get() / STREAMS.toFloat()
                        val byTime = ((SystemClock.elapsedRealtime() - phaseStart) /
                            PHASE_TIMEOUT_MS.toFloat()).coerceIn(0f, 0.95f)
                        // Takes the largest of three estimates so the bar keeps moving when bytes
                        // stall. For example, at 7,500 ms with 10% of the bytes and no finished
                        // stream it shows 0.5. Time alone is capped at 0.95, so 1 comes only from
                        // bytes, from all streams finishing, or from the final onProgress(1f).
                        onProgress(max(byByte, max(byStream, byTime)).coerceIn(0f, 1f))
                        delay(PROGRESS_TICK_MS)
                    }
                }
                val jobs = List(STREAMS) { idx ->
                    async {
                        // Stream idx starts idx × 60 ms after the others are launched, so the last
                        // of 8 starts at 420 ms.
                        delay(idx * STAGGER_MS)
                        try {
                            streamRunner(
                                clients[idx],
                                cumulative, cutoffBytes, cutoffMs,
                                tracker, idx,
                            )
                        } catch (t: Throwable) {
                            Log.e(TAG, "$label stream $idx failed: ${t.message}")
                            // A failed stream yields zeros. Bytes it already added to the shared
                            // counter still count toward the phase rate.
                            StreamResult(0, 0, 0)
                        } finally {
                            // Counted on failure too, so the byStream estimate can still reach 1.
                            streamsDone.incrementAndGet()
                        }
                    }
                }
                val r = jobs.awaitAll()
                // The watcher loops until cancelled, and coroutineScope waits for its children, so
                // the scope would not return without this.
                watcher.cancel()
                r
            }
        }
        val results = if (maybeResults != null) {
            maybeResults
        } else {
            // PHASE_TIMEOUT_MS expired — cancel all calls still blocked in socket I/O.
            Log.e(TAG, "$label phase hit ${PHASE_TIMEOUT_MS}ms timeout — cancelling stragglers")
            tracker.cancelAll()
            emptyList()
        }
        watchdog.cancel()
        onProgress(1f)

        // Release the connection pools and dispatcher executors of the per-stream clients.
        clients.forEach {
            runCatching {
                // Each phase builds 8 clients; without this, their dispatcher threads and idle
                // connections outlive the phase.
                it.dispatcher.executorService.shutdown()
                it.connectionPool.evictAll()
            }
        }

        val totalEnd = cumulative.get()
        val nowMs = SystemClock.elapsedRealtime()
        val cutoffBytesAt = cutoffBytes.get()
        val cutoffMsAt = cutoffMs.get()

        // Upload streams never set cutoffBytes, so the upload phase always takes the whole-phase
        // branch. That time includes the stagger and waiting for the slowest stream. Under 10,000
        // bytes in total the phase reports 0.
        val mbps = if (cutoffBytesAt >= 0 && nowMs > cutoffMsAt) {
            // Cutoff fired: only bytes received after the cutoff count.
            val dBytes = totalEnd - cutoffBytesAt
            val dTime = (nowMs - cutoffMsAt).coerceAtLeast(1L)
            dBytes * 8.0 / (dTime / 1000.0) / 1_000_000.0
        } else if (totalEnd >= 10_000) {
            // Fallback: cutoff never fired — whole-phase rate.
            val dTime = (nowMs - phaseStart).coerceAtLeast(1L)
            totalEnd * 8.0 / (dTime / 1000.0) / 1_000_000.0
        } else {
            0.0
        }

        // After a phase timeout, results is empty and this logs 0/0.
        val activeStreams = results.count { it.totalBytes > 0 }
        Log.w(
            TAG,
            "$label result: ${"%.2f".format(mbps)} Mbps | " +
                "endBytes=$totalEnd cutoffBytes=$cutoffBytesAt deltaBytes=${totalEnd - cutoffBytesAt.coerceAtLeast(0)} | " +
                "endMs=$nowMs cutoffMs=$cutoffMsAt deltaMs=${nowMs - cutoffMsAt.coerceAtLeast(phaseStart)} | " +
                "active=$activeStreams/${results.size}",
        )
        mbps
    }

    data class StreamResult(val steadyBytes: Long, val steadyMs: Long, val totalBytes: Long)

    /**
     * Registry of a phase's calls. [cancelAll] cancels every registered call,
     * which makes streams blocked in `Socket.read()` throw and finish.
     */
    class CallTracker {
        private val list = Collections.synchronizedList(mutableListOf<Call>())
        fun add(c: Call) { list.add(c) }
        fun cancelAll() {
            // Iterating a synchronized list must hold its monitor; add() takes the same lock.
            synchronized(list) {
                // runCatching keeps one failing cancel from stopping the rest.
                list.forEach { runCatching { it.cancel() } }
            }
        }
    }

    /**
     * Download stream: GET of [DOWNLOAD_BYTES_PER_STREAM] bytes.
     *
     * Once this stream has run for [SLOW_START_CUTOFF_MS], its local byte count
     * and time are remembered; the first stream to get there also latches the
     * shared [cutoffBytes]/[cutoffMs]. Reading stops after [PER_STREAM_TIMEOUT_S].
     */
    private fun downloadOneStream(
        streamClient: OkHttpClient,
        cumulativeBytes: AtomicLong,
        cutoffBytes: AtomicLong,
        cutoffMs: AtomicLong,
        tracker: CallTracker,
    ): StreamResult {
        val request = Request.Builder()
            .url(app.core.ApiEndpoints.hostUrl(DOWNLOAD_URL))
            .header("User-Agent", USER_AGENT)
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store")
            .build()
        val call: Call = streamClient.newCall(request)
        tracker.add(call)

        val tStart = SystemClock.elapsedRealtime()
        var bytes = 0L
        // -1 until this stream has run for SLOW_START_CUTOFF_MS; it is then set once and never
        // again.
        var returnedSteadyBytes = -1L
        var returnedSteadyMs = 0L
        var tNow = tStart
        var code = -1

        try {
            FirebasePerfOkHttpClient.execute(call).use { response ->
                code = response.code
                if (!response.isSuccessful) {
                    Log.e(TAG, "DL stream code=$code")
                    return StreamResult(0, 0, 0L)
                }
                val src = response.body?.byteStream() ?: return StreamResult(0, 0, 0L)
                val chunk = ByteArray(64 * 1024)
                while (true) {
                    val n = src.read(chunk)
                    if (n == -1) break
                    bytes += n

                    tNow = SystemClock.elapsedRealtime()
                    val tElapsed = tNow - tStart
                    // The shared counter is updated on every read, so the progress watcher and the
                    // phase rate see these bytes even if the stream fails later.
                    val cumulAfter = cumulativeBytes.addAndGet(n.toLong())
                    // The per-stream cutoff is timed from this stream's own start. The shared
                    // cutoff records the phase-wide total at that moment.
                    if (returnedSteadyBytes < 0 && tElapsed >= SLOW_START_CUTOFF_MS) {
                        // Only the first stream to reach the cutoff publishes it.
                        if (cutoffBytes.compareAndSet(-1L, cumulAfter)) {
                            cutoffMs.set(tNow)
                        }
                        returnedSteadyBytes = bytes
                        returnedSteadyMs = tNow
                    }
                    // Checked only after a read returns; a read that blocks is bounded by the
                    // client's read timeout and by the phase watchdog.
                    if (tElapsed > PER_STREAM_TIMEOUT_S * 1000) {
                        runCatching { call.cancel() }
                        break
                    }
                }
            }
        } catch (t: Exception) {
            // Errors, including cancellation through the tracker, end the stream normally, and the
            // bytes counted so far are kept.
            Log.e(TAG, "DL stream code=$code bytes=$bytes err=${t.message}")
        }

        return finalize(
            streamStart = tStart,
            streamEnd = tNow,
            totalBytes = bytes,
            cutoffBytes = returnedSteadyBytes,
            cutoffMs = returnedSteadyMs,
        )
    }

    /**
     * Builds the per-stream result:
     *   1. cutoff reached and time passed since → bytes and time after the cutoff;
     *   2. else, at least 10 000 bytes → whole-stream bytes and time;
     *   3. else zero steady values.
     */
    private fun finalize(
        streamStart: Long, streamEnd: Long, totalBytes: Long,
        cutoffBytes: Long, cutoffMs: Long,
    ): StreamResult {
        // Example: cutoff at 1,500 ms with 2,000,000 bytes, end at 6,500 ms with 4,000,000 bytes,
        // giving 2,000,000 steady bytes over 5,000 ms. The strict comparisons rule out a
        // zero-length window.
        return if (cutoffBytes >= 0 && streamEnd > cutoffMs) {
            StreamResult(
                steadyBytes = totalBytes - cutoffBytes,
                steadyMs = streamEnd - cutoffMs,
                totalBytes = totalBytes,
            )
        } else if (totalBytes >= 10_000 && streamEnd > streamStart) {
            StreamResult(
                steadyBytes = totalBytes,
                steadyMs = streamEnd - streamStart,
                totalBytes = totalBytes,
            )
        } else {
            StreamResult(steadyBytes = 0, steadyMs = 0, totalBytes = totalBytes)
        }
    }

    /** Upload stream: POST of [UPLOAD_BYTES_PER_STREAM] random bytes; counted only on success. */
    private fun uploadOneStream(
        streamClient: OkHttpClient,
        cumulativeBytes: AtomicLong,
        cutoffBytes: AtomicLong,
        cutoffMs: AtomicLong,
        tracker: CallTracker,
    ): StreamResult {
        val mediaType = "application/octet-stream".toMediaType()
        // One random 16 KiB chunk is written repeatedly. 1,000,000 bytes is 61 full chunks plus
        // 576 bytes.
        val chunk = ByteArray(16 * 1024).also { SecureRandom().nextBytes(it) }
        val totalExpected = UPLOAD_BYTES_PER_STREAM
        val body = object : RequestBody() {
            override fun contentType() = mediaType
            // Must equal what writeTo writes; for a fixed-length HTTP/1.1 body, OkHttp fails the
            // request on a mismatch.
            override fun contentLength() = totalExpected
            override fun writeTo(sink: BufferedSink) {
                var remaining = totalExpected
                while (remaining > 0) {
                    val n = minOf(chunk.size.toLong(), remaining).toInt()
                    sink.write(chunk, 0, n)
                    remaining -= n
                }
                sink.flush()
            }
        }
        val request = Request.Builder()
            .url(app.core.ApiEndpoints.hostUrl(UPLOAD_URL))
            .header("User-Agent", USER_AGENT)
            .header("Accept", "*/*")
            .post(body)
            .build()
        val call: Call = streamClient.newCall(request)
        tracker.add(call)

        val tStart = SystemClock.elapsedRealtime()
        var timedUploadEnd = tStart
        var sent = 0L
        var code = -1
        var bodyText = ""
        try {
            FirebasePerfOkHttpClient.execute(call).use { response ->
                code = response.code
                // The body is read only for the log, cut to 200 characters; a failure to read it
                // is ignored.
                bodyText = runCatching {
                    response.body?.string()?.take(200).orEmpty()
                }.getOrDefault("")
                // Bytes are credited all at once on success, so byte-based upload progress moves
                // in 1,000,000-byte steps. steadyMs spans from the request start to the response.
                if (response.isSuccessful) {
                    sent = totalExpected
                    timedUploadEnd = SystemClock.elapsedRealtime()
                    cumulativeBytes.addAndGet(sent)
                }
            }
            Log.w(TAG, "UL stream done code=$code sent=$sent body='$bodyText'")
        } catch (t: Exception) {
            Log.e(TAG, "UL stream code=$code err=${t.message}")
        }

        // A failed or non-2xx upload yields zeros.
        return StreamResult(sent, timedUploadEnd - tStart, sent)
    }

    /** @return download throughput in Mbps; 0 when there is no routing. */
    suspend fun measureDownload(
        routing: Routing,
        onProgress: suspend (Float) -> Unit,
    ): Double {
        return when (routing) {
            is Routing.None -> {
                onProgress(1f)
                0.0
            }
            else -> runPhase(
                routing,
                "DL",
                DOWNLOAD_BYTES_PER_STREAM,
                onProgress,
            ) { c, b, cb, cm, tr, i -> downloadOneStream(c, b, cb, cm, tr) }
        }
    }

    /**
     * @return latency in ms — median of [LATENCY_PROBES] sequential GET probes
     *   against [LATENCY_URL], sent through [newProbeClient].
     *   Returns 0 when no probe succeeded.
     */
    suspend fun measureLatency(routing: Routing): Long = withContext(Dispatchers.IO) {
        if (routing is Routing.None) return@withContext 0L
        val probeClient = newProbeClient(routing)
        val samples = ArrayList<Long>()
        repeat(LATENCY_PROBES) {
            val req = Request.Builder()
                .url(app.core.ApiEndpoints.hostUrl(LATENCY_URL))
                .header("User-Agent", USER_AGENT)
                .header("Accept", "*/*")
                .build()
            val t0 = SystemClock.elapsedRealtime()
            try {
                val call = probeClient.newCall(req)
                FirebasePerfOkHttpClient.execute(call).use { resp ->
                    if (resp.isSuccessful) {
                        // Close the (empty) body stream.
                        resp.body?.byteStream()?.close()
                        // The body is empty, so this is request start to response, including
                        // connection setup on the first probe.
                        samples.add(SystemClock.elapsedRealtime() - t0)
                    }
                }
            } catch (t: Exception) {
                Log.v(TAG, "Latency probe failed: ${t.message}")
            }
        }
        runCatching {
            probeClient.dispatcher.executorService.shutdown()
            probeClient.connectionPool.evictAll()
        }
        // Example: samples 40, 55 and 300 give 55. With two samples, index 1 picks the larger.
        // Failed probes are simply dropped.
        if (samples.isEmpty()) 0L else samples.sorted()[samples.size / 2]
    }

    /** @return upload throughput in Mbps; 0 when there is no routing. */
    suspend fun measureUpload(
        routing: Routing,
        onProgress: suspend (Float) -> Unit,
    ): Double = when (routing) {
        is Routing.None -> {
            onProgress(1f)
            0.0
        }
        else -> runPhase(
            routing,
            "UL",
            UPLOAD_BYTES_PER_STREAM,
            onProgress,
        ) { c, b, cb, cm, tr, i -> uploadOneStream(c, b, cb, cm, tr) }
    }

    /** Client for the latency probes: 5 s connect/read timeouts, no retries. */
    fun newProbeClient(routing: Routing): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
        when (routing) {
            is Routing.V2Ray -> builder.proxy(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", routing.socksPort)),
            )
            is Routing.TrustTunnel -> builder.proxy(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", routing.socksPort)),
            )
            is Routing.None -> Unit
        }
        return builder.build()
    }

    /**
     * Fresh client for one parallel stream: one pooled connection, HTTP/1.1 only,
     * routed through the routing's SOCKS port.
     */
    private fun newPerStreamClient(routing: Routing): OkHttpClient {
        // HTTP/1.1 only keeps each stream on its own TCP connection instead of multiplexing over
        // one HTTP/2 connection. Each stream also gets its own client with a single-slot pool.
        val builder = OkHttpClient.Builder()
            .connectionPool(ConnectionPool(1, 5L, TimeUnit.SECONDS))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(PER_STREAM_TIMEOUT_S, TimeUnit.SECONDS)
            .writeTimeout(PER_STREAM_TIMEOUT_S, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .protocols(listOf(Protocol.HTTP_1_1))

        when (routing) {
            is Routing.V2Ray -> builder.proxy(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", routing.socksPort)),
            )
            is Routing.TrustTunnel -> builder.proxy(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", routing.socksPort)),
            )
            is Routing.None ->
                // Callers never pass None.
                Log.e(TAG, "newPerStreamClient called with Routing.None — bug")
        }
        return builder.build()
    }

    /**
     * Decides how speed-test traffic is routed: [Routing.None] when disabled or
     * no usable server is selected, [Routing.TrustTunnel] through a dedicated
     * local proxy for TrustTunnel profiles, else [Routing.V2Ray] via the core's
     * SOCKS inbound.
     */
    fun resolveRouting(enabled: Boolean): Routing {
        if (!enabled) return Routing.None

        // No selected server, or no config for it, means no test.
        val guid = MmkvManager.selectServer ?: return Routing.None
        val profile = MmkvManager.decodeServerConfig(guid) ?: return Routing.None

        if (profile.configType != EConfigType.TRUSTTUNNEL) {
            return Routing.V2Ray(SettingsManager.socksPort)
        }

        val user = profile.username
        val pass = profile.password
        if (user.isNullOrBlank() || pass.isNullOrBlank()) {
            Log.e(TAG, "TrustTunnel config has no personal credentials — speed test blocked")
            return Routing.None
        }

        // appliedHost overrides the profile's server.
        val server = VpnLocationStore.appliedHost ?: profile.server
        val port = profile.serverPort?.toIntOrNull() ?: 8444
        // SNI: the profile's own, else a non-IP server host name, else the default host.
        val sni = profile.sni?.takeIf { it.isNotBlank() && it != "vpn.vendor.example" }
            ?: server?.takeIf { it.isNotBlank() && !it.contains(':') && it.any { ch -> !ch.isDigit() && ch != '.' } }
            ?: "tt.provider.example"

        // An existing proxy is reused as is, with the credentials and host it was built with; a
        // new one is built only when ttProxy is null. With no server host, the default host and
        // port 8444 are used.
        val proxy = ttProxy ?: (if (!server.isNullOrBlank()) {
            SpeedTestProxy(user, pass, server, port, sni)
        } else {
            SpeedTestProxy(user, pass, "tt.provider.example", 8444, "tt.provider.example")
        }).also { ttProxy = it }
        // Locked on the proxy so concurrent callers cannot start two listeners; a proxy that is
        // already listening just returns its port.
        val listenPort = synchronized(proxy) {
            val sock = proxy.serverSocket
            if (sock != null && !sock.isClosed && proxy.localPort > 0) {
                proxy.localPort
            } else {
                try {
                    ServerSocket().apply {
                        reuseAddress = true
                        // Port 0 on loopback lets the OS pick a free port that is reachable only
                        // from this device.
                        bind(InetSocketAddress("127.0.0.1", 0))
                    }.also { socket ->
                        proxy.serverSocket = socket
                        proxy.localPort = socket.localPort
                        Log.w("SpeedTestTTProxy", "start: listening on 127.0.0.1:${proxy.localPort} (personal creds)")

                        proxy.listenJob = proxy.scope.launch {
                            proxy.acceptLoop(socket)
                        }
                    }
                    proxy.localPort
                } catch (t: Exception) {
                    Log.e("SpeedTestTTProxy", "start: failed", t)
                    -1
                }
            }
        }

        // On a failed start the proxy is dropped, so the next call builds a new one.
        if (listenPort <= 0) {
            Log.e(TAG, "SpeedTestTunnelProxy failed to start — speed test blocked")
            releaseRouting()
            return Routing.None
        }
        return Routing.TrustTunnel(listenPort)
    }

    /** Stops the dedicated TrustTunnel proxy, if any. Idempotent. */
    fun releaseRouting() {
        // Exceptions from stop() are ignored, so ttProxy is always cleared.
        val proxy = ttProxy
        if (proxy != null) {
            try {
                proxy.stop()
            } catch (e: Exception) {
                // Best effort.
            }
        }
        ttProxy = null
    }

    /**
     * How the test's OkHttp sockets are routed:
     * - [V2Ray]: the V2Ray core's local SOCKS inbound.
     * - [TrustTunnel]: the dedicated local TrustTunnel proxy.
     * - [None]: no routing; measurements return 0.
     */
    sealed class Routing {
        object None : Routing()
        data class V2Ray(val socksPort: Int) : Routing()
        data class TrustTunnel(val socksPort: Int) : Routing()

        /**
         * False only for None.
         */
        val isActive: Boolean get() = this !is None
    }
}
