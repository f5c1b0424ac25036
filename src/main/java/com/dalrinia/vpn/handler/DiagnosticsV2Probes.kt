package com.dalrinia.vpn.handler

import android.content.Context
import android.net.Network
import android.os.SystemClock
import app.core.NetworkInfoUtil
import com.dalrinia.vpn.subscription.ApiService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.util.regex.Pattern
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Diagnostics V2 reachability probes:
 *   - `loc_tcp`/`loc_tls`, `public_tcp`/`public_tls` — TCP connect + TLS handshake per target,
 *   - `data_node` — an HTTPS GET that streams up to [DataProbe.bytes] from the data endpoint.
 * Targets are fetched from the API and cached in memory for their TTL (600 s by default); when a
 * fetch fails, a still-fresh cached set is reused.
 *
 * While the tunnel is up, probes are bound to the underlying network; if none is available,
 * the probes are reported as skipped.
 *
 * All errors are short codes, never raw exception text.
 */
object DiagnosticsV2Probes {

    private const val TAG = "DiagnosticsV2"
    private const val TIMEOUT_MS = 5000
    const val DATA_STALL_BYTES = 32 * 1024 // below this many bytes the data probe counts as stalled
    const val DATA_MAX_BYTES = 256 * 1024

    data class V2Probe(
        val id: String,
        val group: String,
        val targetId: String? = null,
        val ok: Boolean? = null,
        val ms: Long = 0,
        val skipped: Boolean? = null,
        val bytes: Long? = null,
        val error: String? = null,
    ) {
        fun toPayload(): Map<String, Any> {
            val map = mutableMapOf<String, Any>("id" to id, "group" to group)
            targetId?.let { map.put("targetId", it) }
            ok?.let { map.put("ok", it) }
            // ms is always sent; null fields are left out of the payload.
            map.put("ms", ms)
            skipped?.let { map.put("skipped", it) }
            bytes?.let { map.put("bytes", it) }
            error?.let { map.put("error", it) }
            return map
        }
    }

    /** V2 probe block value; [targetsState] is the state returned by [choose]. */
    data class Result(val probes: List<V2Probe>, val targetsState: String) {
        /** connectPathOk = every location/public target had TCP+TLS ok among executed probes. */
        val summary: Pair<Boolean, String?>
            get() {
                val reach = probes.filter { it.group == "location" || it.group == "public" }
                // Ids are merged across both groups, so a location and a public target sharing an
                // id count once.
                val targets = reach.mapNotNull { it.targetId }.distinct()
                if (targets.isEmpty()) {
                    // No targets to check: report the targets state instead of a failure.
                    return true to if (targetsState != "ok") targetsState else null
                }
                val okTargets = targets.count { t ->
                    reach.any { it.targetId == t && (it.id == "loc_tls" || it.id == "public_tls") && it.ok == true }
                }
                // A target counts as ok if any of its TLS probes succeeded. A failed TCP leaves
                // TLS skipped, so 2 good of 3 targets give false and "2/3". Tunnel-up skipped
                // probes give false and "0/N".
                return (okTargets == targets.size) to "$okTargets/${targets.size}"
            }
    }

    data class Target(val targetId: String, val host: String, val port: Int, val sni: String?, val location: String?)
    data class DataProbe(val host: String, val port: Int, val sni: String?, val bytes: Int, val path: String?)
    data class Targets(
        val ttlSec: Int,
        val locations: List<Target>,
        val public: List<Target>,
        val dataProbe: DataProbe?,
        val fetchedAtMs: Long,
    )

    @Volatile
    private var cached: Targets? = null

    suspend fun run(context: Context, token: String?): Result = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // With no token the API is not called. The state is "unauthorized", or
        // "cached_unauthorized" while a fresh set exists.
        val (status, body) = if (token.isNullOrEmpty()) 401 to null else ApiService.getDiagnosticTargets(token)
        val (targets, state) = choose(status, body, cached, now)
        // Only a fresh parse is cached. A cached_* result keeps the old fetchedAtMs, so falling
        // back never extends the set's lifetime.
        if (state == "ok") cached = targets
        targets ?: return@withContext Result(emptyList(), state)

        // Bind to the underlying network only while the tunnel is up; otherwise use the default route.
        val tunnelUp = runCatching { TrustTunnelServiceManager.isRunning() || V2RayServiceManager.isRunning() }
            .getOrDefault(false)
        // The binding is used only while a tunnel runs. When binding is null, sockets and DNS use
        // the default route.
        val binding = if (tunnelUp) NetworkInfoUtil.getNonVpnNetwork(context) else null
        if (tunnelUp && binding == null) {
            // Tunnel up but no underlying network to bind: probing would measure the tunnel itself.
            val skipped = (targets.locations.flatMap { t -> listOf("loc_tcp", "loc_tls").map { V2Probe(it, "location", t.targetId, skipped = true, error = "not_applicable_tunnel_up") } }
                + targets.public.flatMap { t -> listOf("public_tcp", "public_tls").map { V2Probe(it, "public", t.targetId, skipped = true, error = "not_applicable_tunnel_up") } }
                + listOfNotNull(targets.dataProbe?.let { V2Probe("data_node", "data", skipped = true, error = "not_applicable_tunnel_up") }))
            return@withContext Result(skipped, state)
        }

        val probes = coroutineScope {
            val jobs = mutableListOf<kotlinx.coroutines.Deferred<List<V2Probe>>>()
            targets.locations.forEach { t -> jobs += async { tcpTls(t, "location", "loc_tcp", "loc_tls", binding) } }
            targets.public.forEach { t -> jobs += async { tcpTls(t, "public", "public_tcp", "public_tls", binding) } }
            targets.dataProbe?.let { d -> jobs += async { listOf(dataProbe(d, binding)) } }
            // awaitAll keeps launch order: locations, then public, then data.
            jobs.awaitAll().flatten()
        }
        Result(probes, state)
    }

    // --- targets fetch + resolution --------------------------------------

    /** Freshness verdict for a (re)fetch attempt vs. the last good set. */
    internal fun choose(status: Int, body: String?, prev: Targets?, nowMs: Long): Pair<Targets?, String> {
        val parsed = if (status == 200 && body != null) parseTargets(body, nowMs) else null
        if (parsed != null) return parsed to "ok"
        // ttlSec is widened to Long before multiplying. With ttlSec 600, a set fetched at t stays
        // fresh until t + 600000 ms. A ttlSec of 0 is never fresh.
        val fresh = prev?.let { p -> if (nowMs - p.fetchedAtMs < p.ttlSec * 1000L) p else null }
        val base = when (status) {
            401 -> "unauthorized"
            429 -> "rate_limited"
            0 -> "failed"
            200 -> "bad_body"
            else -> "http_$status"
        }
        // A 429 with a fresh cache gives "cached_rate_limited"; without one, targets are null and
        // the state is "rate_limited".
        return fresh to (if (fresh != null) "cached_$base" else base)
    }

    // Port range 1..65535 (0 is invalid); null/invalid port drops only that target, never the probe set.
    internal fun parseTargets(body: String, nowMs: Long): Targets? = try {
        val obj = JsonParser.parseString(body).asJsonObject
        Targets(
            ttlSec = parseTargetsInt(obj, "ttlSec")?.coerceIn(0, 3600) ?: 600,
            locations = parseTargetsList(obj, "locations", withLocation = true),
            public = parseTargetsList(obj, "public", withLocation = false),
            dataProbe = obj.get("dataProbe")?.takeIf { it.isJsonObject }?.asJsonObject?.let { parseDataProbe(it) },
            fetchedAtMs = nowMs,
        )
    } catch (_: Exception) {
        // Any parse error, such as malformed JSON or a non-object body, yields null, which choose
        // reports as "bad_body". Missing arrays only give empty lists, so "{}" parses as an "ok"
        // set with no targets.
        null
    }

    private fun parseTargetsList(obj: JsonObject, key: String, withLocation: Boolean): List<Target> {
        val arr = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val t = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val targetId = parseTargetsStr(t, "targetId") ?: return@mapNotNull null
            val host = parseTargetsStr(t, "host") ?: return@mapNotNull null
            val port = parseTargetsInt(t, "port") ?: return@mapNotNull null
            // A bad port drops only this entry; the others are kept.
            if (port !in 1..65535) return@mapNotNull null
            Target(targetId, host, port, parseTargetsStr(t, "sni"), if (withLocation) parseTargetsStr(t, "location") else null)
        }
    }

    // Port must be 1..65535; the path is kept only if it matches [SAFE_PATH].
    private fun parseDataProbe(o: JsonObject): DataProbe? {
        val host = parseTargetsStr(o, "host") ?: return null
        val port = parseTargetsInt(o, "port") ?: return null
        if (port !in 1..65535) return null
        // A missing bytes defaults to 32768. Values clamp to 1024..262144, so 10 becomes 1024 and
        // 1000000 becomes 262144.
        val bytes = (parseTargetsInt(o, "bytes") ?: DATA_STALL_BYTES).coerceIn(1024, DATA_MAX_BYTES)
        val sni = parseTargetsStr(o, "sni")
        val path = parseTargetsStr(o, "path")?.takeIf { SAFE_PATH.matches(it) }
        return DataProbe(host, port, sni, bytes, path)
    }

    /**
     * The path must be 2 to 201 chars, start with "/" and exclude "?", spaces, CR and LF, so it
     * stays one token in the request line. A bare "/" is rejected.
     */
    private val SAFE_PATH = Regex("^/[A-Za-z0-9._~/-]{1,200}$")

    /**
     * A value that cannot be read as an Int gives null instead of throwing.
     */
    private fun parseTargetsInt(o: JsonObject, key: String): Int? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

    /**
     * Blank strings count as missing. Numeric or boolean primitives are taken as their text.
     */
    private fun parseTargetsStr(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    // --- probes ----------------------------------------------------------

    private fun probe(id: String, group: String, targetId: String?, verifyHandshake: Boolean = false,
        body: () -> Unit): V2Probe {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew ms.
        val start = SystemClock.elapsedRealtime()
        return try {
            body()
            V2Probe(id, group, targetId, ok = true, ms = SystemClock.elapsedRealtime() - start)
        } catch (t: Exception) {
            V2Probe(id, group, targetId, ok = false, ms = SystemClock.elapsedRealtime() - start,
                error = errorCode(t, verifyHandshake))
        }
    }

    private fun resolve(host: String, binding: Network?): InetAddress =
        binding?.getByName(host) ?: InetAddress.getByName(host)

    private fun newSocket(binding: Network?): Socket =
        binding?.socketFactory?.createSocket() ?: Socket()

    private fun tcpTls(t: Target, group: String, tcpId: String, tlsId: String, binding: Network?): List<V2Probe> {
        // Resolve once (binding-aware) and connect to the resolved address: keeps DNS == connect.
        val address = try {
            resolve(t.host, binding)
        } catch (e: Exception) {
            val code = errorCode(e)
            // A resolution failure fails both TCP and TLS with the same code and ms 0.
            return listOf(
                V2Probe(tcpId, group, t.targetId, ok = false, error = code),
                V2Probe(tlsId, group, t.targetId, ok = false, error = code),
            )
        }
        val tcp = probe(tcpId, group, t.targetId) {
            newSocket(binding).use { s -> s.connect(InetSocketAddress(address, t.port), TIMEOUT_MS) }
        }
        if (tcp.ok != true) {
            return listOf(tcp, V2Probe(tlsId, group, t.targetId, skipped = true, error = "tcp_failed"))
        }
        val tls = probe(tlsId, group, t.targetId, verifyHandshake = true) {
            tlsSocket(address, t.port, t.sni ?: t.host, binding).use { /* handshake only */ }
        }
        return listOf(tcp, tls)
    }

    /** TLS connect over an already-resolved [address], using [sni] as the handshake host name and the
     * default certificate validation. */
    private fun tlsSocket(address: InetAddress, port: Int, sni: String, binding: Network?): SSLSocket {
        val s = newSocket(binding)
        try {
            s.connect(InetSocketAddress(address, port), TIMEOUT_MS)
            val ssl = SSLSocketFactory.getDefault() as SSLSocketFactory
            // autoClose ties the TLS socket to s, so closing the returned socket also closes the
            // TCP one.
            val tls = ssl.createSocket(s, sni, port, /* autoClose = */ true) as SSLSocket
            tls.soTimeout = TIMEOUT_MS
            // The handshake is forced here so certificate and handshake errors surface inside the
            // probe rather than at the first read.
            tls.startHandshake()
            return tls
        } catch (e: Exception) {
            // On failure the caller gets no socket to close, so s is closed here before
            // rethrowing.
            runCatching { s.close() }
            throw e
        }
    }

    internal fun errorCode(t: Throwable, verifyHandshake: Boolean = false): String {
        val chain = generateSequence(t) { it.cause }.toList()
        val msgs = chain.joinToString(" ") { it.message ?: "" }
        // During a handshake, a reset or EOF with no timeout anywhere in the chain gets its own code.
        if (verifyHandshake && chain.none { it is SocketTimeoutException }) {
            val isRst = msgs.run {
                contains("ECONNRESET") || contains("reset", true) ||
                    contains("closed by peer", true) || contains("EPIPE")
            } || chain.any { it is EOFException }
            if (isRst) return "tls_reset"
        }
        // Order decides when several match. A DNS failure wins over a timeout, a timeout over a
        // certificate error, and a refusal over a reset. SSLHandshakeException is tested before
        // its parent SSLException.
        return when {
            chain.any { it is UnknownHostException } -> "dns_failed"
            chain.any { it is SocketTimeoutException } -> "timeout"
            chain.any { it is CertPathValidatorException } -> "tls_untrusted"
            msgs.contains("ECONNREFUSED") ||
                chain.any { it is ConnectException } -> "refused"
            msgs.contains("ECONNRESET") ||
                msgs.contains("reset", ignoreCase = true) -> "reset"
            chain.any { it is SSLHandshakeException } -> "tls_handshake"
            chain.any { it is SSLException } -> "tls_failed"
            msgs.contains("ENETUNREACH") || msgs.contains("EHOSTUNREACH") -> "unreachable"
            chain.any { it is EOFException } -> "closed"
            else -> "io_error"
        }
    }

    /**
     * Stream up to [DataProbe.bytes] from the data endpoint using a raw HTTP/1.1 GET over TLS.
     * The status line is read first: a 429 is reported as skipped ("node_rate_limited"), any other
     * non-2xx status as a failure; only 2xx continues.
     */
    private fun dataProbe(d: DataProbe, binding: Network?): V2Probe {
        val path = d.path ?: return V2Probe("data_node", "data", skipped = true, error = "no_path")
        // Re-clamped to 1024..262144 here, whatever built d.
        val wanted = d.bytes.coerceIn(1024, DATA_MAX_BYTES)
        val start = SystemClock.elapsedRealtime()
        var got = 0L
        return try {
            // Resolve once on the binding, then connect to the address with the SNI (or the host).
            val address = resolve(d.host, binding)
            val sni = d.sni ?: d.host
            tlsSocket(address, d.port, sni, binding).use { s ->
                s.soTimeout = TIMEOUT_MS
                val line = "GET $path HTTP/1.1\r\nHost: $sni\r\nUser-Agent: asmo-diag\r\n" +
                    "Accept: */*\r\nConnection: close\r\n\r\n"
                s.getOutputStream().apply { write(line.toByteArray(Charsets.UTF_8)); flush() }
                val input = BufferedInputStream(s.getInputStream())
                val status = readHead(input)
                if (status == 429) {
                    // Returning from inside use still closes the socket, because use is inline.
                    return V2Probe("data_node", "data", ms = SystemClock.elapsedRealtime() - start,
                        skipped = true, error = "node_rate_limited")
                }
                if (status !in 200..299) {
                    return V2Probe("data_node", "data", ok = false, ms = SystemClock.elapsedRealtime() - start,
                        error = "http_$status")
                }
                val buf = ByteArray(16 * 1024)
                while (got < wanted) {
                    // A read timeout ends the transfer; the bytes read so far decide ok vs stalled.
                    val n = try {
                        // Each read asks for at most the remaining bytes, so got never exceeds
                        // wanted.
                        input.read(buf, 0, minOf(buf.size.toLong(), wanted - got).toInt())
                    } catch (_: SocketTimeoutException) {
                        -1
                    }
                    if (n < 0) break
                    got += n
                }
                // The pass mark is the smaller of the request and 32 KB. Wanted 8192 needs all
                // 8192 bytes, while wanted 262144 needs only 32768.
                val ok = got >= minOf(wanted, DATA_STALL_BYTES)
                V2Probe("data_node", "data", ok = ok, ms = SystemClock.elapsedRealtime() - start,
                    bytes = got, error = if (ok) null else "stalled")
            }
        } catch (e: Exception) {
            // Bytes are reported only if some arrived before the error.
            V2Probe("data_node", "data", ok = false, ms = SystemClock.elapsedRealtime() - start,
                bytes = got.takeIf { it > 0 }, error = errorCode(e))
        }
    }

    // Reads the response head up to the blank line (at most 16 KB) and returns the status code,
    // or 0 when no status line is found.
    internal fun readHead(input: InputStream): Int {
        val head = StringBuilder()
        var tail = 0
        while (head.length < 16 * 1024) {
            val b = input.read()
            if (b < 0) break
            // Each byte becomes one char, so the ASCII status line reaches the regex unchanged.
            head.append(b.toChar())
            tail = (tail shl 8) or b
            // The last four bytes read stay in tail because Int shl 8 drops older ones; 0x0D0A0D0A
            // is CR LF CR LF, the blank line that ends an HTTP head.
            if (tail == 0x0D0A0D0A) break
        }
        val m = Pattern.compile("^HTTP/\\d(?:\\.\\d)? (\\d{3})").matcher(head)
        return if (m.find()) m.group(1)?.toIntOrNull() ?: 0 else 0
    }

    /** Step of the cause chain walked by [errorCode]. */
    @JvmStatic fun errorCause(t: Throwable): Throwable? = t.cause

    /** Message of one chain link as joined by [errorCode]; null becomes "". */
    @JvmStatic fun errorMessage(t: Throwable): String = t.message ?: ""
}
