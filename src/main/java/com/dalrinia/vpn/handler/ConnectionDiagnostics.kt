/*
 * Runs connection diagnostics in two forms: a short DNS, TCP and TLS path check against the
 * selected server after a failed connect, and a full run that gathers timed probes into a Report.
 * The full run covers the network, the backend, the selected node, captive-portal interception,
 * IPv6, proxy and tunnel state. Each full-run check goes through timed, which appends one Probe
 * per check and turns exceptions into failed entries, so later checks still run after earlier ones
 * fail. The backend check tries the main host and then spare hosts through backendReach. When the
 * tunnel is up, the backend retry and the node checks use a non-VPN network if one exists.
 * Report.verdict then reads the probe list by name to pick one summary key.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import app.core.ApiEndpoints
import app.core.ApiHostFailoverInterceptor
import app.core.NetworkInfoUtil
import app.core.StringTable
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.Closeable
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownServiceException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Диагностика соединения: проверки сети, бэкенда и выбранного узла.
 */
object ConnectionDiagnostics {
    /**
     * Static for Java callers; returns the same lazily built instance that spareHostAnswer uses,
     * with its failover setup and 5-second call timeout.
     */
    @JvmStatic fun sharedSpareHostClient(): OkHttpClient = spareHostClient

    private const val TAG = "ConnectionDiagnostics"
    /**
     * Connect and read timeout for each full-run check, and the call timeout of the spare-host
     * client.
     */
    private const val TIMEOUT_MS = 5000
    /**
     * Total time allowed for probeAfterFailure; when it runs out, the last started stage becomes
     * the result.
     */
    private const val AUTO_BUDGET_MS = 9000L
    /**
     * Connect and handshake-read timeout for each step of probeAfterFailure; three such steps add
     * up to the 9-second budget.
     */
    private const val AUTO_STEP_MS = 3000
    /**
     * Put before the error text of probes recorded with direct = true.
     */
    private const val DIRECT_MARK = "direct"
    /**
     * Error text for node probes recorded with ok == null when the tunnel is up and no network
     * outside it exists.
     */
    private const val NOT_APPLICABLE_TUNNEL_UP = "not_applicable_tunnel_up"
    /**
     * Error text for the captive probe recorded with ok == null when cleartext HTTP is refused.
     */
    private const val NOT_MEASURED_CLEARTEXT = "not_measured_cleartext_blocked"

    /**
     * Короткая проверка пути до выбранного узла после неудачного подключения:
     * DNS, затем TCP, затем TLS. Возвращает null, если сети нет или узел не выбран.
     */
    suspend fun probeAfterFailure(context: Context): PathProbe? {
        // Steps run in order, and each runs only if the previous one succeeded, so the result
        // names the first failing step or "ok".
        if (NetworkInfoUtil.getTransportType(context) == "none") return null
        val node = currentNode() ?: return null
        val host = node.first
        val port = node.second
        val start = SystemClock.elapsedRealtime()

        // Последний начатый этап; берётся как результат, если бюджет времени истёк.
        val stage = AtomicReference("dns")
        // true, если TCP-соединение было отклонено (ConnectException).
        val tcpRefused = AtomicReference<Boolean?>(null)
        // Filled only after a completed handshake; the AtomicReference hands it from the IO block
        // back to this function.
        val peer = AtomicReference<Map<String, Any>?>(null)
        // withTimeoutOrNull returns null when the budget runs out, and the elvis then reports the
        // stage that was running, e.g. "tcp" if the connect was still pending.
        val reason = withTimeoutOrNull(AUTO_BUDGET_MS) {
            withContext(Dispatchers.IO) {
                // Any lookup exception surfaces through await, and runCatching turns it into the
                // "dns" result.
                if (runCatching { CoroutineScope(Dispatchers.IO).async { InetAddress.getByName(host) }.await() }.isFailure) return@withContext "dns"
                stage.set("tcp")
                val socket = Socket()
                // ConnectException means the port actively refused. Other errors, such as a
                // connect timeout, leave tcpRefused false, which failureReason reports as
                // "timeout".
                val tcpError = runCatching { socket.connect(InetSocketAddress(host, port), AUTO_STEP_MS) }.exceptionOrNull()
                // Closed here because no SSL wrapper owns the socket yet.
                if (tcpError != null) { closeQuietly(socket); tcpRefused.set(tcpError is ConnectException); return@withContext "tcp" }
                stage.set("tls")
                // The SSL socket wraps the connected socket with autoClose = true, so use closes
                // both after the handshake.
                val tlsError = runCatching {
                    ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, host, port, true) as SSLSocket).use {
                        // Bounds the handshake reads, which the connect timeout does not cover.
                        it.soTimeout = AUTO_STEP_MS
                        it.startHandshake()
                        peer.set(describePeer(host, it.session))
                    }
                }.exceptionOrNull()
                if (tlsError != null) { closeQuietly(socket); return@withContext "tls" }
                "ok"
            }
        } ?: stage.get()
        val ms = SystemClock.elapsedRealtime() - start
        val p = peer.get()
        // Null when no handshake completed or describePeer failed; otherwise true or false.
        val verified = p?.get("verified") as? Boolean
        // CN и издатель сообщаются только при несовпадении сертификата с хостом.
        val badPeer = verified == false
        return PathProbe(
            reason, ms, "$host:$port",
            peerVerified = verified,
            peerCn = if (badPeer) p?.get("cn") as? String else null,
            peerIssuer = if (badPeer) p?.get("issuer") as? String else null,
            tcpRefused = tcpRefused.get(),
        )
    }

    // CN и издатель сертификата сервера и признак совпадения с хостом; null при ошибке.
    fun describePeer(host: String, session: SSLSession): Map<String, Any>? = runCatching {
            // Only the leaf certificate, first in the peer chain, is read. A non-X.509 leaf yields
            // null, as does any exception, such as the one peerCertificates throws for an
            // unverified session.
            val cert = session.peerCertificates.firstOrNull() as? X509Certificate ?: return@runCatching null
            mapOf(
                "cn" to commonName(cert.subjectX500Principal.name),
                "issuer" to commonName(cert.issuerX500Principal.name),
                "verified" to hostMatchesCert(host, cert),
            )
        }.getOrNull()

    /**
     * Takes the text after the first "CN=" up to the next comma: "CN=a.example.com,O=Org" gives
     * "a.example.com". Without a CN, the whole distinguished name is returned.
     */
    private fun commonName(dName: String): String = "CN=([^,]+)".toRegex().find(dName)?.groupValues?.get(1)?.trim() ?: dName

    // Сверка хоста с DNS-именами из SAN, при их отсутствии - с CN.
    private fun hostMatchesCert(host: String, cert: X509Certificate): Boolean {
        // Both sides are lowercased and stripped of trailing dots, so "A.Example.com." matches
        // "a.example.com".
        val target = host.trimEnd('.').lowercase()
        // Entry type 2 is a dNSName in X.509 GeneralName terms, so IP and other SAN kinds are
        // dropped. If reading SANs throws or no DNS names remain, the subject CN is used instead.
        val names = runCatching {
                cert.subjectAlternativeNames.orEmpty()
                    .filter { it.getOrNull(0) == 2 }
                    .mapNotNull { it.getOrNull(1) as? String }
            }.getOrDefault(emptyList())
            .ifEmpty { listOf(commonName(cert.subjectX500Principal.name)) }
        return names.any { nameMatches(target, it.trimEnd('.').lowercase()) }
    }

    // Шаблон "*." покрывает ровно одну метку слева.
    private fun nameMatches(host: String, pattern: String): Boolean = when {
        // Pattern "*.example.com" gives suffix ".example.com". "a.example.com" matches because the
        // dropped part "a" has no dot. "a.b.example.com" fails on "a.b", "example.com" fails
        // endsWith, and the length check rejects a host equal to the suffix.
        pattern.startsWith("*.") -> {
            val suffix = pattern.substring(1)
            host.endsWith(suffix) && !host.dropLast(suffix.length).contains('.') && host.length > suffix.length
        }
        else -> host == pattern
    }

    // Хост и порт выбранного сервера; порт по умолчанию 443.
    fun currentNode(): Pair<String, Int>? {
        // Returns null when no server is selected, its config is missing or its address is blank.
        // A port that does not parse after trimming, such as "" or "abc", becomes 443; " 8443 "
        // becomes 8443.
        val guid = MmkvManager.getSelectServer() ?: return null
        val node = MmkvManager.decodeServerConfig(guid) ?: return null
        val host = node.server?.takeIf { it.isNotBlank() } ?: return null
        return host to (node.serverPort?.trim()?.toIntOrNull() ?: 443)
    }

    /**
     * Result of probeAfterFailure: stage is "dns", "tcp", "tls" or "ok", ms is the total elapsed
     * time and target is "host:port".
     */
    data class PathProbe(
        val stage: String,
        val ms: Long,
        val target: String,
        val peerVerified: Boolean? = null,
        val peerCn: String? = null,
        val peerIssuer: String? = null,
        val tcpRefused: Boolean? = null,
    ) {
        /**
         * "ok" gives null. A "tcp" stage counts as refused only when tcpRefused is true, so a
         * budget expiry during connect, which leaves it null, reads as "timeout".
         */
        fun failureReason(): String? = when (stage) {
            "dns" -> "dns_unresolved"
            "tcp" -> if (tcpRefused == true) "tcp_refused" else "timeout"
            "tls" -> "tls_failed"
            else -> null
        }
    }

    /**
     * Built on first use; the failover interceptor prepares the builder, and the call timeout
     * bounds each whole spare-host request at 5 seconds.
     */
    private val spareHostClient: OkHttpClient by lazy {
        ApiHostFailoverInterceptor.INSTANCE.withFailover(OkHttpClient.Builder())
            .callTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Any exception from close is captured and discarded.
     */
    private fun closeQuietly(closeable: Closeable) = runCatching { closeable.close() }

    /**
     * With a network, the socket comes from that network's factory, so its traffic is bound to it;
     * without one, a default unconnected socket is returned.
     */
    @Throws(IOException::class)
    fun newSocket(network: Network?): Socket = network?.socketFactory?.createSocket() ?: Socket()

    /**
     * Read from StringTable on each access rather than cached.
     */
    val BACKEND_HOST: String get() = StringTable.getValueG()

    // Замеряет блок и добавляет результат в список проверок.
    private inline fun <T> timed(
        name: String,
        probes: MutableList<Probe>,
        target: String? = null,
        direct: Boolean = false,
        block: () -> T,
    ): T? {
        // The block is inlined, so it may assign outer locals such as tlsPeer. Success records ok
        // = true with the duration. Any Exception records ok = false with its message, or its
        // class name when the message is null, prefixed with "direct: " when direct is set, and
        // returns null. Errors are not caught and pass through without a probe.
        val t0 = SystemClock.elapsedRealtime()
        return try {
            block().also { probes += Probe(name, true, SystemClock.elapsedRealtime() - t0, target = target) }
        } catch (e: Exception) {
            val message = e.message ?: e.javaClass.simpleName
            probes += Probe(name, false, SystemClock.elapsedRealtime() - t0, if (direct) "$DIRECT_MARK: $message" else message, target)
            null
        }
    }

    /**
     * Extends Error rather than Exception, so it escapes timed without a failed probe and reaches
     * the catch around the captive check.
     */
    class CleartextRefused(cause: Throwable) : Error(cause)

    // ok == null - проверка не проводилась.
    data class Probe(val name: String, val ok: Boolean?, val ms: Long, val error: String? = null, val target: String? = null, val peer: Map<String, Any>? = null)
    /**
     * failed counts only probes with ok == false; skipped probes with ok == null are not counted.
     */
    data class Report(val net: Map<String, Any?>, val tunnel: Map<String, Any?>, val probes: List<Probe>, val startedAt: Long, val finishedAt: Long) {
        val failed: Int get() = probes.count { it.ok == false }

        // При поднятом туннеле проверки узла не учитываются.
        fun verdict(): String {
            // The first matching branch wins. With the tunnel up, node probes never count as
            // failed, so only captive, backend or ok can result.
            val t = tunnel["state"] == "up"
            // Only the first probe with a given name is consulted; a missing probe does not count
            // as failed.
            fun failedP(name: String) = probes.firstOrNull { it.name == name }?.ok == false
            fun failedNode(name: String) = !t && failedP(name)
            val nodeTcp = failedNode("tcp_node")
            val nodeTls = failedNode("tls_node")
            val backendDown = failedP("https_backend")
            return when {
                // DNS wins only when both the backend and the node names fail to resolve.
                failedP("dns_backend") && failedNode("dns_node") -> "diag_verdict_dns"
                // With the tunnel down, tcp_node, tls_node and https_backend all failed give
                // all_blocked; the same with the backend reachable gives nodes_blocked.
                nodeTcp && nodeTls && backendDown -> "diag_verdict_all_blocked"
                nodeTcp && nodeTls -> "diag_verdict_nodes_blocked"
                // TLS failing while TCP succeeded, or was not measured, reads as a cut handshake.
                failedNode("tls_node") && !nodeTcp -> "diag_verdict_tls_cut"
                // A skipped captive check (ok == null) does not trigger this.
                failedP("captive") -> "diag_verdict_captive"
                backendDown -> "diag_verdict_backend"
                else -> "diag_verdict_ok"
            }
        }
    }

    /**
     * Checks run one after another on the IO dispatcher, and the probe list keeps that order. Each
     * check is recorded even when earlier ones fail, so a full run can take several multiples of
     * the 5-second timeout.
     */
    suspend fun run(context: Context): Report = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        val probes = ArrayList<Probe>()
        // An error while reading the selected server is treated as no server selected.
        val node = runCatching { currentNode() }.getOrNull()

        // Records a failure when no transport is reported but does not stop the run.
        timed("network", probes) {
            if (NetworkInfoUtil.getTransportType(context) == "none") throw Exception("no network")
        }

        // Kept for the report's net map; null when resolution fails.
        val backendIp = timed("dns_backend", probes, BACKEND_HOST) { InetAddress.getByName(BACKEND_HOST).hostAddress }

        // Timed by hand rather than through timed, because the duration covers the main host and
        // any spare hosts, and the target needs the note from backendReach.
        val httpsStart = SystemClock.elapsedRealtime()
        // Основной бэкенд через /api/mobile/ping, при неудаче - запасные хосты.
        val reach = backendReach(
            {
                val conn = URL(ApiEndpoints.hostUrl("https://$BACKEND_HOST/api/mobile/ping")).openConnection() as HttpURLConnection
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.requestMethod = "GET"
                val code = conn.responseCode
                conn.disconnect()
                // Any status from 200 to 499 counts as reachable, since even a 4xx shows the
                // server answered; other codes and thrown I/O errors count as failures.
                if (code !in 200..499) throw Exception("http $code")
                "http $code"
            },
            ApiHostFailoverInterceptor.candidateHosts(ApiHostFailoverInterceptor.INSTANCE) as List<String>,
            ::spareHostAnswer,
        )
        // When a spare host answered, the target becomes "<host>:443 · main http 503 · hosts
        // <spare> http 200"; when the main host answered, it is just the host and port.
        probes += Probe(
            "https_backend",
            reach.ok,
            SystemClock.elapsedRealtime() - httpsStart,
            error = reach.error,
            target = listOfNotNull("$BACKEND_HOST:443", reach.note).joinToString(" · "),
        )

        // Бэкенд недоступен при поднятом туннеле: повтор в обход туннеля.
        if (!reach.ok) {
            // A failure while checking service state counts as tunnel down.
            val tunnelUp = runCatching { TrustTunnelServiceManager.isRunning() || V2RayServiceManager.isRunning() }.getOrDefault(false)
            // The non-VPN network is looked up only when a tunnel is running; without one, the
            // retry is skipped and no extra probe is added.
            val direct = if (tunnelUp) NetworkInfoUtil.getNonVpnNetwork(context) else null
            if (tunnelUp && direct != null) {
                // Resolves the backend through the non-VPN network and completes a TLS handshake
                // on port 443 over it, showing whether the backend is reachable outside the
                // tunnel.
                timed("https_backend_direct", probes, "$BACKEND_HOST:443", direct = true) {
                    val plain = newSocket(direct)
                    try {
                        plain.connect(InetSocketAddress(direct.getByName(BACKEND_HOST), 443), TIMEOUT_MS)
                        (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, BACKEND_HOST, 443, true).use {
                            (it as SSLSocket).soTimeout = TIMEOUT_MS
                            it.startHandshake()
                        }
                    } catch (e: Exception) {
                        // A failed connect or SSL wrap leaves the plain socket open, so it is
                        // closed here; after a handshake attempt, use has already closed it
                        // through autoClose.
                        closeQuietly(plain)
                        throw e
                    }
                }
            }
        }

        val nodeHost = node?.first
        val nodePort = node?.second ?: 443
        if (nodeHost != null) {
            // При поднятом туннеле узел проверяется только через сеть в обход туннеля.
            val tunnelUp = runCatching { TrustTunnelServiceManager.isRunning() || V2RayServiceManager.isRunning() }.getOrDefault(false)
            val direct = if (tunnelUp) NetworkInfoUtil.getNonVpnNetwork(context) else null
            // With the tunnel up and no network outside it, all four node checks are recorded as
            // skipped with ok == null and zero time, which verdict does not count as failures.
            val unmeasurable = tunnelUp && direct == null
            if (unmeasurable) {
                probes += Probe("dns_node", null, 0, error = NOT_APPLICABLE_TUNNEL_UP, target = nodeHost)
                probes += Probe("tcp_node", null, 0, error = NOT_APPLICABLE_TUNNEL_UP, target = "$nodeHost:$nodePort")
                probes += Probe("tls_node", null, 0, error = NOT_APPLICABLE_TUNNEL_UP, target = "$nodeHost:$nodePort")
                probes += Probe("udp_node", null, 0, error = NOT_APPLICABLE_TUNNEL_UP, target = "$nodeHost:$nodePort")
            } else {
                // When the tunnel is down, direct is null and the default resolver and sockets are
                // used, yet errors still get the "direct: " prefix.
                timed("dns_node", probes, nodeHost, direct = true) {
                    (direct?.getByName(nodeHost) ?: InetAddress.getByName(nodeHost)).hostAddress
                }

                // Set inside the inlined tls_node block and attached to its probe afterwards,
                // because timed builds the Probe without peer details.
                var tlsPeer: Map<String, Any>? = null

                timed("tcp_node", probes, "$nodeHost:$nodePort", direct = true) {
                    // A bare connect; use closes the socket on both success and failure.
                    newSocket(direct).use { it.connect(InetSocketAddress(nodeHost, nodePort), TIMEOUT_MS) }
                }

                timed("tls_node", probes, "$nodeHost:$nodePort", direct = true) {
                    val plain = newSocket(direct)
                    try {
                        plain.connect(InetSocketAddress(nodeHost, nodePort), TIMEOUT_MS)
                        (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, nodeHost, nodePort, true).use {
                            (it as SSLSocket).soTimeout = TIMEOUT_MS
                            it.startHandshake()
                            // The default SSL socket does not compare host names during the
                            // handshake, so on a name mismatch the probe stays ok and only the
                            // peer map shows verified = false.
                            tlsPeer = describePeer(nodeHost, it.session)
                        }
                    } catch (e: Exception) {
                        // Same cleanup rule as the backend retry: the plain socket is closed when
                        // connect or the SSL wrap fails.
                        closeQuietly(plain)
                        throw e
                    }
                }
                // The last tls_node entry is the one just added; it is replaced by a copy only
                // when a handshake produced peer details.
                probes.indexOfLast { it.name == "tls_node" }
                    .takeIf { it >= 0 && tlsPeer != null }
                    ?.let { probes[it] = probes[it].copy(peer = tlsPeer) }

                // Однобайтовая UDP-датаграмма на порт узла.
                timed("udp_node", probes, "$nodeHost:$nodePort", direct = true) {
                    // Success means only that one zero-filled byte was handed off for sending; no
                    // reply is read.
                    DatagramSocket().use { sock ->
                        direct?.bindSocket(sock)
                        sock.soTimeout = TIMEOUT_MS
                        sock.connect(InetSocketAddress(nodeHost, nodePort))
                        sock.send(DatagramPacket(ByteArray(1), 1))
                    }
                }
            }
        } else {
            // No target is set. With the tunnel down, these failures lead verdict to
            // nodes_blocked, or to all_blocked if the backend also failed, unless both DNS checks
            // failed.
            for (name in listOf("dns_node", "tcp_node", "tls_node", "udp_node")) probes += Probe(name, false, 0, error = "no server selected")
        }

        // Проверка captive-портала; если cleartext HTTP запрещён, замер не проводится.
        val t0 = SystemClock.elapsedRealtime()
        // Taken outside timed, so the skipped entry can still report how long the attempt took.
        try {
            timed("captive", probes, "connectivitycheck.gstatic.com:80") {
                val body = URL(ApiEndpoints.hostUrl("http://connectivitycheck.gstatic.com/generate_204")).openConnection() as HttpURLConnection
                body.connectTimeout = TIMEOUT_MS
                body.readTimeout = TIMEOUT_MS
                // Redirects are not followed, so a portal's 302 shows up as "intercepted (http
                // 302)" rather than the final page's code.
                body.instanceFollowRedirects = false
                val code = try {
                    body.responseCode
                } catch (e: UnknownServiceException) {
                    // Android throws UnknownServiceException here when its network security config
                    // forbids cleartext HTTP.
                    throw CleartextRefused(e)
                }
                body.disconnect()
                // Only an exact 204 counts as a clean path; a 200 carrying a login page fails.
                if (code != 204) throw Exception("intercepted (http $code)")
            }
        } catch (e: CleartextRefused) {
            // Recorded with ok == null, so verdict does not choose the captive verdict for it.
            probes += Probe(
                "captive", null, SystemClock.elapsedRealtime() - t0,
                error = NOT_MEASURED_CLEARTEXT, target = "connectivitycheck.gstatic.com:80",
            )
        }

        timed("ipv6", probes, BACKEND_HOST) {
            // Fails both when the name has no IPv6 address and when resolution throws.
            if (InetAddress.getAllByName(BACKEND_HOST).none { it is Inet6Address }) throw Exception("no ipv6")
        }

        timed("proxy", probes) {
            val proxyHost = System.getProperty("http.proxyHost")
            // Reads only the JVM http.proxyHost property; a non-blank value fails the check with
            // the host in the message, and the net map turns that into proxyConfigured = true.
            if (proxyHost != null && !proxyHost.isBlank()) throw Exception("proxy $proxyHost")
        }

        timed("tunnel", probes) {
            // Records the same service state used by the tunnel-up checks above, as ok or "down".
            if (!TrustTunnelServiceManager.isRunning() && !V2RayServiceManager.isRunning()) throw Exception("down")
        }

        // Both flags are read back from the probe list, so these checks must run before the maps
        // are built.
        val ipv6ok = probes.firstOrNull { it.name == "ipv6" }?.ok
        val proxyOk = probes.firstOrNull { it.name == "proxy" }?.ok
        val capabilities = NetworkInfoUtil.getActiveCapabilities(context)
        // linkedMapOf keeps insertion order for the report. expensive is true only when
        // capabilities exist and lack NOT_METERED.
        val net = linkedMapOf<String, Any?>(
            "type" to NetworkInfoUtil.getTransportType(context),
            "radio" to NetworkInfoUtil.getRadioType(context),
            "expensive" to (capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)),
            "constrained" to NetworkInfoUtil.isConstrained(context),
            "ipv6" to ipv6ok,
            "proxyConfigured" to (proxyOk == false),
            "backendIp" to backendIp,
            "carrier" to NetworkInfoUtil.getCarrierName(context),
            // Размер экрана в dp и плотность.
            "screen" to runCatching {
                val dm = context.resources.displayMetrics
                // Pixels are divided by density and truncated to whole dp: 1080 px at density 2.75
                // gives 392.
                mapOf("w" to (dm.widthPixels / dm.density).toInt(), "h" to (dm.heightPixels / dm.density).toInt(), "scale" to dm.density)
            }.getOrNull(),
        )
        // state is "unknown" only when checking the services throws; serverGroup holds the same
        // selection value that currentNode starts from.
        val tun = linkedMapOf<String, Any?>(
            "state" to runCatching { if (TrustTunnelServiceManager.isRunning() || V2RayServiceManager.isRunning()) "up" else "down" }.getOrDefault("unknown"),
            "serverGroup" to runCatching { MmkvManager.getSelectServer() }.getOrNull(),
            "lastStopReason" to TunnelLifeTelemetry.lastStopReason(),
            "lastStopAt" to TunnelLifeTelemetry.lastStopAt(),
        )
        // finishedAt is wall-clock time like startedAt, while each probe's ms comes from the
        // monotonic clock.
        Report(net, tun, probes, startedAt, System.currentTimeMillis())
    }

    /**
     * Запрос к запасному хосту; любой HTTP-ответ с кодом ниже 500 считается ответом.
     */
    fun spareHostAnswer(host: String): String {
        // Requests the sdk-config path rather than ping; the body is not read, and use closes the
        // response.
        val request = Request.Builder().url(ApiEndpoints.hostUrl("https://$host/api/mobile/sdk-config")).get().build()
        return FirebasePerfOkHttpClient.execute(spareHostClient.newCall(request))
            .use {
                // Accepts any code from 1 to 499, wider than the main host's 200 to 499; 500 and
                // above throw, so backendReach moves on to the next host.
                if (it.code !in 1..499) throw Exception("http ${it.code}")
                "http ${it.code}"
            }
    }

    // ok - бэкенд отвечает напрямую или через запасной хост; note - какой хост ответил.
    data class BackendReach(val ok: Boolean, val error: String?, val note: String?)

    /**
     * Проверяет основной хост; при неудаче перебирает запасные до первого ответившего.
     */
    internal fun backendReach(primaryProbe: () -> String, hosts: List<String>, hostProbe: (String) -> String): BackendReach {
        /**
         * The main probe runs first, and its success returns with no note. On failure, spare hosts
         * are tried in list order, and the first one that returns wins. An empty list, or every
         * spare failing, yields ok = false.
         */
        try {
            primaryProbe()
            return BackendReach(true, null, null)
        } catch (cause: Exception) {
            val mainReason = cause.message ?: cause.javaClass.simpleName
            for (host in hosts) {
                val answer = try {
                    hostProbe(host)
                } catch (ignored: Exception) {
                    continue
                }
                // Main throws "http 503", the first spare throws, and spare h2 returns "http 200":
                // the note is "main http 503 · hosts h2 http 200".
                return BackendReach(true, null, "main $mainReason · hosts $host $answer")
            }
            // Spare-host errors are dropped; only the main reason survives in the error text.
            return BackendReach(false, "main $mainReason · hosts fail", null)
        }
    }
}
