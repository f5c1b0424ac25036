/*
 * Probes proxy nodes over TLS and turns server error codes into messages for the user. Each probe
 * opens a plain socket to the node, wraps it in TLS through createTlsSocket and checks the proxy
 * hostname; some probes then send an HTTP CONNECT with Basic credentials and read the status line.
 * Every socket a probe creates is added to a list shared with the caller, whose finally block
 * closes them all, and that close is what unblocks a read still waiting when an outer timeout
 * fires. parseProxy builds the ProxyNode the probes take; the message helpers do not touch the
 * probing path.
 */
package app.core

import android.content.Context
import android.util.Base64
import androidx.appcompat.app.AppCompatDelegate
import core.TlsTrust
import com.dalrinia.vpn.site.R
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Proxy node probing helpers together with small callbacks whose behaviour is selected by [kind].
 */
class ProxyProbe(@JvmField val kind: Int) {
    /**
     * Runs check on a TLS connection to node on the IO dispatcher and waits at most timeoutMs for
     * its result. A failed connect, a null from check and a timeout all give ProbeOutcome(null,
     * null).
     */
    suspend fun runThroughProxy(
        node: ProxyNode,
        targetHost: String,
        timeoutMs: Long,
        check: (SSLSocket, String) -> ProbeOutcome?,
    ): ProbeOutcome {
        // connectTls fills this list on an IO thread while the finally block here reads it, so a
        // thread-safe list is used.
        val sockets = CopyOnWriteArrayList<Socket>()
        val task = CoroutineScope(Dispatchers.IO).async {
            val ssl = connectTls(node, timeoutMs.toInt(), sockets) ?: return@async null
            check(ssl, targetHost)
        }
        try {
            return withTimeoutOrNull(timeoutMs) { task.await() } ?: ProbeOutcome(null, null)
        } finally {
            // Cancelling does not interrupt blocking socket I/O; closing the sockets below makes a
            // stuck read throw so the task can end.
            task.cancel()
            for (socket in sockets) {
                runCatching { socket.close() }
            }
        }
    }

    /**
     * Gives OPEN only for status 200 and BLOCKED for any other parsed status. It gives
     * INCONCLUSIVE with 0 ms when the connect fails, the status line cannot be parsed or the whole
     * check overruns. The elapsed time covers connect, handshake and the CONNECT exchange.
     */
    suspend fun checkTunnel(
        node: ProxyNode,
        targetHost: String,
        targetName: String,
        connectTimeoutMs: Long,
        readTimeoutMs: Long,
    ): TunnelCheckResult {
        val sockets = CopyOnWriteArrayList<Socket>()
        try {
            // The overall budget grows with the read timeout: readTimeoutMs 3000 gives 5 × 3000 +
            // 1000 = 16000 ms.
            return withTimeoutOrNull(5 * readTimeoutMs + 1000L) {
                val startedAt = System.currentTimeMillis()
                val ssl = connectTls(node, connectTimeoutMs.toInt(), sockets)
                    ?: return@withTimeoutOrNull null
                // Replaces the read timeout that connectTls set to the connect timeout, so each
                // reply line now waits up to readTimeoutMs.
                ssl.soTimeout = readTimeoutMs.toInt()
                val status = connectThroughProxy(ssl, node, targetHost, 443)
                    ?: return@withTimeoutOrNull null
                TunnelCheckResult(
                    if (status == 200) TunnelVerdict.OPEN else TunnelVerdict.BLOCKED,
                    System.currentTimeMillis() - startedAt,
                )
            } ?: TunnelCheckResult(TunnelVerdict.INCONCLUSIVE, 0L)
        } finally {
            for (socket in sockets) {
                runCatching { socket.close() }
            }
        }
    }

    /**
     * Tries targets in list order, each over a fresh connection, and returns ANSWERED at the first
     * CONNECT that gets any parseable status. A target counts as SILENT when TLS to the node
     * worked but the reply was unreadable or the exchange threw IOException. Otherwise the result
     * is SILENT if any target was silent, else INCONCLUSIVE, which is also the result for an empty
     * list.
     */
    suspend fun probeTargets(node: ProxyNode, targets: List<Pair<String, Int>>, timeoutMs: Long): ProbeVerdict {
        if (targets.isEmpty()) {
            return ProbeVerdict.INCONCLUSIVE
        }
        var sawSilent = false
        for ((host, port) in targets) {
            val sockets = CopyOnWriteArrayList<Socket>()
            val reply = try {
                // The budget applies per target: timeoutMs 2000 gives 2 × 2000 + 1000 = 5000 ms
                // for each one.
                withTimeoutOrNull(2 * timeoutMs + 1000L) {
                    val ssl = connectTls(node, timeoutMs.toInt(), sockets)
                        ?: return@withTimeoutOrNull TargetReply.INCONCLUSIVE
                    val status = try {
                        connectThroughProxy(ssl, node, host, port)
                    } catch (e: IOException) {
                        null
                    }
                    if (status != null) TargetReply.ANSWERED else TargetReply.SILENT
                } ?: TargetReply.INCONCLUSIVE
            } finally {
                // Each target's sockets are closed before the next target starts, so only one
                // connection is open at a time.
                for (socket in sockets) {
                    runCatching { socket.close() }
                }
            }
            when (reply) {
                TargetReply.ANSWERED -> return ProbeVerdict.ANSWERED
                TargetReply.SILENT -> sawSilent = true
                TargetReply.INCONCLUSIVE -> {}
            }
        }
        return if (sawSilent) ProbeVerdict.SILENT else ProbeVerdict.INCONCLUSIVE
    }

    companion object {
        @JvmField val VARIANT_0 = ProxyProbe(0)
        /** Request tag of ApiHostFailoverInterceptor: the request was already routed and passes straight through. */
        @JvmField val MARKER = ProxyProbe(1)
        @JvmField val VARIANT_2 = ProxyProbe(2)
        @JvmField val VARIANT_3 = ProxyProbe(3)
        @JvmField val VARIANT_4 = ProxyProbe(4)
        @JvmField val VARIANT_5 = ProxyProbe(5)
        @JvmField val VARIANT_6 = ProxyProbe(6)
        @JvmField val VARIANT_7 = ProxyProbe(7)
        @JvmField val VARIANT_8 = ProxyProbe(8)
        @JvmField val VARIANT_9 = ProxyProbe(9)
        @JvmField val VARIANT_10 = ProxyProbe(10)
        @JvmField val VARIANT_11 = ProxyProbe(11)
        @JvmField val VARIANT_12 = ProxyProbe(12)
        @JvmField val VARIANT_13 = ProxyProbe(13)
        @JvmField val VARIANT_14 = ProxyProbe(14)
        @JvmField val VARIANT_15 = ProxyProbe(15)
        @JvmField val VARIANT_16 = ProxyProbe(16)

        /**
         * Reads text where a line addresses = ["host:port", ...] lists endpoints and hostname,
         * username and password appear as quoted values on their own lines. A name listed there,
         * matched ignoring case, selects its address; otherwise the first one is used. Returns
         * null for blank content, no addresses, a bad host:port, a missing field or a blank
         * username or password.
         */
        @JvmStatic
        fun parseProxy(content: String?, name: String?): ProxyNode? {
            if (content.isNullOrBlank()) return null
            // (?m) lets ^ match at any line start; the group takes everything up to the first ']'
            // and may span lines.
            val addrBlock = Regex("""(?m)^\s*addresses\s*=\s*\[([^\]]*)\]""")
                .find(content)?.groupValues?.getOrNull(1)
            val available = addrBlock
                ?.let { Regex(""""([^"]+)"""").findAll(it).map { m -> m.groupValues[1] }.toList() }
                ?: emptyList()
            val chosen = if (name != null && available.any { it.equals(name, ignoreCase = true) }) {
                name
            } else {
                available.firstOrNull() ?: return null
            }
            // Splitting at the last colon handles bracketed IPv6: "[2001:db8::1]:8443" gives host
            // "2001:db8::1" and port 8443. colon <= 0 rejects text with no colon or with an empty
            // host part.
            val colon = chosen.lastIndexOf(':')
            if (colon <= 0) return null
            val host = chosen.substring(0, colon).trim('[', ']')
            val port = chosen.substring(colon + 1).toIntOrNull() ?: return null
            // This hostname becomes the TLS peer name in connectTls, while the TCP connection goes
            // to the address host.
            val uplink = extractField(content, "hostname") ?: return null
            val user = extractField(content, "username") ?: return null
            val password = extractField(content, "password") ?: return null
            if (user.isBlank() || password.isBlank()) return null
            return ProxyNode(host, port, uplink, user, password)
        }

        /**
         * key is put into the pattern unescaped, so it must hold no regex metacharacters; the
         * first match wins, and its quoted value may be empty.
         */
        @JvmStatic
        fun extractField(content: String, key: String): String? =
            Regex("""(?m)^\s*$key\s*=\s*"([^"]*)"""")
                .find(content)?.groupValues?.getOrNull(1)

        // True when the trimmed text reads like a message rather than a code token:
        // it contains a space, or contains neither '_' nor '.'.
        @JvmStatic
        fun isLikelyName(text: String): Boolean {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return false
            // "Try again later" gives true, "code_expired" and "error.generic" give false, and the
            // short "ok" gives true.
            return " " in trimmed || ("_" !in trimmed && "." !in trimmed)
        }

        // Maps a server error code to a localized message, or null when the code is unknown.
        @JvmStatic
        fun getLinkErrorMessage(context: Context, code: String?): String? = when (code?.trim()?.lowercase()) {
            "self_code", "own_card",
            -> context.getString(R.string.promo_code_self)

            "invalid_code", "code_not_found", "not_found",
            -> context.getString(R.string.account_link_code_invalid)

            "expired", "code_expired",
            -> context.getString(R.string.account_link_error_expired)

            "code_inactive" -> context.getString(R.string.promo_code_inactive)

            "code_already_used", "already_redeemed",
            -> context.getString(R.string.account_link_error_used)

            "account_frozen", "frozen" -> context.getString(R.string.account_link_error_frozen)

            "merge_failed", "account_invalid" -> context.getString(R.string.account_link_error)

            "has_active_appstore_subscription" -> context.getString(R.string.account_link_error_appstore_sub)

            "both_accounts_have_paid_subscription" ->
                context.getString(R.string.account_link_error_both_paid)

            else -> null
        }

        // Picks the message in this order: store-subscription expiry date, known error code,
        // readable [fallback]/[alias] text, and finally [defaultRes].
        @JvmStatic
        fun getErrorMessage(
            defaultRes: Int,
            context: Context,
            code: String?,
            alias: String?,
            fallback: String?,
            endpointExpiresUtc: String?,
        ): String {
            // token prefers code over alias; a code of only spaces trims to "" rather than null,
            // so alias is then not consulted for the subscription check.
            fun raw(s: String?) = s?.trim()?.lowercase()
            val token = raw(code) ?: raw(alias)
            // A dated message is tried only for this token. When the date is missing or
            // unparseable, control falls through to getLinkErrorMessage, which maps the same code
            // to an undated message.
            if (token == "has_active_appstore_subscription") {
                val expiryLabel = endpointExpiresUtc
                    ?.takeIf { it.isNotBlank() }
                    ?.let { raw ->
                        try {
                            // Fractional seconds and a trailing 'Z' are cut off before parsing;
                            // the time is read as UTC.
                            val parsed = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                                .parse(raw.substringBefore('.').substringBefore('Z'))
                            // The "d MMMM" pattern shows the day number and the full month name in
                            // the chosen locale; the year and the time are dropped.
                            parsed?.let {
                                // The per-app language set through AppCompat comes first, and the
                                // device default is used only when none is set.
                                val locales = AppCompatDelegate.getApplicationLocales()
                                val locale = (if (locales.isEmpty()) null else locales.get(0))
                                    ?: Locale.getDefault()
                                java.text.SimpleDateFormat("d MMMM", locale).format(it)
                            }
                        } catch (e: Exception) {
                            null
                        }
                    }
                if (expiryLabel != null) {
                    return context.getString(R.string.account_link_error_appstore_sub_until, expiryLabel)
                }
            }
            // getLinkErrorMessage trims and lowercases by itself, so the raw code or alias can be
            // passed here.
            getLinkErrorMessage(context, code ?: alias)?.let { return it }
            // fallback, then alias, is shown as is only when it reads like a sentence: "Card limit
            // reached" is returned, "limit_reached" is skipped.
            fallback?.takeIf { isLikelyName(it) }?.let { return it }
            alias?.takeIf { isLikelyName(it) }?.let { return it }
            return context.getString(defaultRes)
        }

        /**
         * Same as [getErrorMessage] but picks the default message from bit 0x10 of [flags]
         * and drops [appStoreEndsAt] when bit 0x20 is set.
         */
        @Suppress("LongParameterList")
        @JvmStatic
        fun getErrorMessageWithFlags(
            flags: Int,
            activity: Context,
            code: String?,
            error: String?,
            msg: String?,
            appStoreEndsAt: String?,
        ): String {
            // For example, flags 0x30 uses account_link_error as the default and drops the expiry,
            // so a store-subscription code gets the message without a date.
            val defaultRes = if ((flags and 0x10) != 0) {
                R.string.account_link_error
            } else {
                R.string.promo_code_error
            }
            return getErrorMessage(
                defaultRes,
                activity,
                code,
                error,
                msg,
                if ((flags and 0x20) != 0) null else appStoreEndsAt,
            )
        }

        /**
         * A [NodeProbeTask] download of [expectedBytes] from [host][path] through [node]. The task runs on
         * the IO dispatcher; past 4 × [timeoutMs] (connect, two handshakes, the 2 × [timeoutMs] body
         * window) the probe counts as STALLED. Closing the collected sockets unblocks a task still
         * reading, as in [runThroughProxy].
         */
        @JvmStatic
        suspend fun probeWithTimeout(node: ProxyNode, host: String, path: String, expectedBytes: Long, timeoutMs: Long): ProbeReading {
            val sockets = CopyOnWriteArrayList<Socket>()
            val task = CoroutineScope(Dispatchers.IO).async {
                NodeProbeTask(node, host, path, expectedBytes, timeoutMs, sockets).invoke() as ProbeReading
            }
            try {
                // timeoutMs 2500 gives a 10000 ms budget; when it is exceeded the reading is
                // STALLED with 0.
                return withTimeoutOrNull(4 * timeoutMs) { task.await() } ?: ProbeReading(ProbeVerdict.STALLED, 0L)
            } finally {
                task.cancel()
                for (socket in sockets) {
                    runCatching { socket.close() }
                }
            }
        }

        /**
         * The plain socket joins the list before connect, so a caller can close it even while
         * connect is still blocking. timeoutMs is both the connect timeout and the read timeout
         * for the handshake. Any exception closes the plain socket and returns null, so the caller
         * cannot tell a refused connection from a failed check.
         */
        @JvmStatic
        fun connectTls(node: ProxyNode, timeoutMs: Int, socket: MutableList<Socket>): SSLSocket? {
            val raw = Socket()
            socket += raw
            try {
                val host = node.host
                val port = node.port
                raw.connect(java.net.InetSocketAddress(host, port), timeoutMs)
                raw.setSoTimeout(timeoutMs)
                // TCP goes to node.host while node.hostname is the TLS peer name, so a node can be
                // reached by IP and still checked against its hostname.
                val ssl = createTlsSocket(raw, node.hostname, port)
                socket += ssl
                // Handshake and verify the proxy hostname before any credentials are sent.
                ssl.startHandshake()
                TlsTrust.verify(ssl, node.hostname)
                return ssl
            } catch (e: Exception) {
                runCatching { raw.close() }
                return null
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readLine(input: InputStream): String {
            // Reads one byte at a time so that nothing past the line end is taken from the stream.
            // Each byte becomes one char, CR is dropped and the line is capped at 512 chars, with
            // the rest left unread. End of stream returns what was read so far, which is "" right
            // away.
            val buffer = StringBuilder(64)
            while (buffer.length < 512) {
                val next = input.read()
                if (next == -1 || next == '\n'.code) {
                    break
                }
                if (next != '\r'.code) {
                    buffer.append(next.toChar())
                }
            }
            return buffer.toString()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun connectThroughProxy(
            socket: SSLSocket,
            node: ProxyNode,
            targetHost: String,
            targetPort: Int,
        ): Int? {
            val credentials = "${node.username}:${node.password}"
            // NO_WRAP keeps the Base64 text on one line so it cannot split the header. An empty
            // username still yields ":password", but parseProxy rejects blank credentials.
            val encoded = Base64.encodeToString(
                credentials.toByteArray(),
                Base64.NO_WRAP,
            )
            val request = buildString {
                append("CONNECT ")
                append(targetHost)
                append(':')
                append(targetPort)
                append(" HTTP/1.1\r\n")
                append("Host: ")
                append(targetHost)
                append(':')
                append(targetPort)
                append("\r\n")
                append("Proxy-Authorization: Basic ")
                append(encoded)
                append("\r\n")
                append("User-Agent: ExampleVpn-NodeProbe/1\r\n")
                append("\r\n")
            }

            socket.getOutputStream().write(request.toByteArray())
            socket.getOutputStream().flush()

            // "HTTP/1.1 407 Proxy Authentication Required" split into at most three parts gives
            // "407" as the second field. A line with no numeric second field gives null, and the
            // headers are then left unread.
            val status = readLine(socket.getInputStream())
                .split(' ', limit = 3)
                .getOrNull(1)
                ?.toIntOrNull()
            if (status != null) {
                // Skip the remaining response headers.
                while (readLine(socket.getInputStream()).isNotEmpty()) {
                    // Drain until the blank separator line.
                }
            }
            return status
        }

        @JvmStatic
        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        fun createTlsSocket(socket: Socket, host: String, port: Int): SSLSocket {
            // A new context is built on every call, with TlsTrust.trustManager as its only trust
            // manager and no client keys.
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(TlsTrust.trustManager), java.security.SecureRandom())
            }
            val factory = sslContext.socketFactory
            // autoClose true makes closing the TLS socket close the wrapped plain socket too.
            val ssl = factory.createSocket(socket, host, port, true) as SSLSocket
            val desired = setOf("TLSv1.3", "TLSv1.2")
            // Keeps only the versions the platform offers, so a platform without TLSv1.3 enables
            // TLSv1.2 alone.
            val supported = ssl.supportedProtocols.filter { it in desired }
            ssl.enabledProtocols = supported.toTypedArray()
            return ssl
        }
    }
}
