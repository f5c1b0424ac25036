/*
 * Probes relay entry candidates by opening a TCP connection and completing a TLS handshake to each
 * address, with the candidate's entry name sent as SNI. waves splits candidates into batches
 * limited in size and per SNI name. wave runs one batch in parallel on the IO dispatcher and
 * condenses the outcomes into a Wave of answered, silent and late keys, with timings and error
 * names. relayPhases and tlsOk probe a single address with the same handshake. Each probe adds
 * every socket it opens to a synchronized list, so a timer or a finally block can close them all
 * and unblock connects and handshakes still in progress.
 */
package com.dalrinia.vpn.handler

import android.os.Build
import core.TlsTrust
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EntryProbe {
    private const val TAG = "EntryProbe"
    const val TIMEOUT_MS = 2_500L
    const val GRACE_MS = 500L
    const val PER_SNI = 3
    const val PER_SNI_WITH_TUNNEL = 2
    const val WAVE_MAX = 16
    const val RELAY_STEP_MS = 2_000L

    /**
     * probed maps a probe key to true if it answered, or to false if it failed before the grace
     * cut. order lists answered keys in completion order. late holds keys with no verdict. ms
     * covers only keys in probed, and err covers only the failed ones.
     */
    data class Wave(
        val probed: Map<String, Boolean>,
        val order: List<String>,
        val late: List<String> = emptyList(),
        val ms: Map<String, Long> = emptyMap(),
        val err: Map<String, String> = emptyMap(),
    )

    /**
     * Works greedily: each round walks the remaining candidates in order and takes one while the
     * wave holds fewer than waveMax and its lowercased entry name has fewer than perSni picks; the
     * rest roll over. For example, five candidates all named "A" with perSni 3 give waves of 3 and
     * 2. With both limits at least 1, each round takes the first remaining candidate, so the loop
     * ends.
     */
    fun waves(
        targets: List<EntryWalk.Candidate>,
        perSni: Int = PER_SNI,
        waveMax: Int = WAVE_MAX,
    ): List<List<EntryWalk.Candidate>> {
        val out = ArrayList<List<EntryWalk.Candidate>>()
        /**
         * Non-probeable candidates and repeated probe keys are dropped before batching.
         */
        var rest = targets.filter { it.probeable }.distinctBy { it.probeKey }
        while (rest.isNotEmpty()) {
            val per = HashMap<String, Int>()
            val wave = ArrayList<EntryWalk.Candidate>()
            val deferred = ArrayList<EntryWalk.Candidate>()
            for (c in rest) {
                val n = per.getOrDefault(c.entry.name.lowercase(), 0)
                if (wave.size < waveMax && n < perSni) {
                    per[c.entry.name.lowercase()] = n + 1
                    wave.add(c)
                } else {
                    deferred.add(c)
                }
            }
            out.add(wave)
            rest = deferred
        }
        return out
    }

    /** Probes a batch in parallel; once one answers, the others get [graceMs] before all sockets are closed. */
    suspend fun wave(
        batch: List<EntryWalk.Candidate>,
        timeoutMs: Long = TIMEOUT_MS,
        graceMs: Long? = GRACE_MS,
    ): Wave = withContext(Dispatchers.IO) {
        // Candidates without an address are skipped, and each key is probed only once.
        val steps = batch.filter { it.address != null }.distinctBy { it.probeKey }
        if (steps.isEmpty()) return@withContext Wave(emptyMap(), emptyList())
        val open = Collections.synchronizedList(ArrayList<Socket>())
        val answered = Collections.synchronizedList(ArrayList<String>())
        val silent = Collections.synchronizedSet(LinkedHashSet<String>())
        val tries = ConcurrentHashMap<String, Tried>()
        // Set when the grace timer fires; failures after that come from the forced close, so they
        // are kept out of silent.
        val cut = AtomicBoolean(false)
        try {
            coroutineScope {
                // Hard deadline: closing every socket after timeoutMs makes blocked connects and
                // handshakes throw, so every async finishes.
                val deadline = launch { delay(timeoutMs); closeAll(open) }
                var grace: Job? = null
                val run = steps.map { c ->
                    async {
                        val t = tls(c, timeoutMs.toInt(), open)
                        tries[c.probeKey] = t
                        if (t.ok) {
                            answered.add(c.probeKey)
                            // Locking on cut makes only the first success start the grace timer;
                            // later successes find grace already set.
                            if (graceMs != null) synchronized(cut) {
                                if (grace == null) grace =
                                    this@coroutineScope.launch { delay(graceMs); cut.set(true); closeAll(open) }
                            }
                        } else if (!cut.get()) silent.add(c.probeKey)
                    }
                }
                // Both timers are cancelled once all probes return, so coroutineScope does not
                // wait out their delays.
                run.awaitAll()
                deadline.cancel()
                grace?.cancel()
            }
        } finally {
            // Also runs if the scope is cancelled or throws, so no socket is left open.
            closeAll(open)
        }
        val finalOrder = synchronized(answered) { answered.toList() }
        val probed = LinkedHashMap<String, Boolean>()
        // Iterating steps keeps probed in batch order. For example, if A answers, B fails before
        // the cut and C fails after it, probed is {A=true, B=false} and late is [C].
        for (c in steps) {
            val k = c.probeKey
            if (finalOrder.contains(k)) probed[c.probeKey] = true
            else if (silent.contains(k)) probed[c.probeKey] = false
        }
        steps.joinToString {
            val k = it.probeKey
            val v = probed[it.probeKey]
            val verdict = when {
                v == true -> "ok#" + (finalOrder.indexOf(it.probeKey) + 1)
                v == false -> "silent"
                else -> "cut"
            }
            "$k=$verdict"
        }
        Wave(
            probed = probed,
            order = finalOrder,
            late = steps.map { it.probeKey }.filter { !probed.containsKey(it) },
            ms = probed.keys.mapNotNull { k -> tries[k]?.let { k to it.ms } }.toMap(),
            err = probed.filter { !it.value }.keys.mapNotNull { k -> tries[k]?.err?.let { k to it } }.toMap(),
        )
    }

    /**
     * nanoTime is monotonic; dividing by 1,000,000 gives whole milliseconds.
     */
    private fun msSince(t0: Long) = (System.nanoTime() - t0) / 1_000_000L

    class Tried(val ok: Boolean, val ms: Long, val err: String? = null)

    private fun tls(c: EntryWalk.Candidate, timeoutMs: Int, open: MutableList<Socket>): Tried {
        val t0 = System.nanoTime()
        /**
         * A malformed address fails at once with 0 ms, and no socket is opened.
         */
        val (host, port) = split(c.address.orEmpty()) ?: return Tried(false, 0, "BadAddress")
        val s = Socket()
        /**
         * The socket is registered before connect so the deadline and grace timers can close it
         * mid-connect.
         */
        open.add(s)
        return try {
            s.connect(InetSocketAddress(host, port), timeoutMs)
            handshake(s, c.entry.name, port, timeoutMs, open)
            Tried(true, msSince(t0))
        } catch (e: Exception) {
            // A socket already closed at this point was shut by a timer, so errName reports the
            // failure as "timeout".
            Tried(false, msSince(t0), errName(e, s.isClosed))
        }
    }

    internal fun errName(e: Exception, closed: Boolean): String =
        if (closed) "timeout" else e.javaClass.simpleName

    /** Times the TCP connect and the TLS handshake to a relay separately. */
    internal suspend fun relayPhases(
        address: String,
        sni: String,
        stepMs: Long = RELAY_STEP_MS,
    ): RelayTelemetry.Probe? {
        val (host, port) = split(address) ?: return null
        return withContext(Dispatchers.IO) {
            val open = Collections.synchronizedList(ArrayList<Socket>())
            try {
                coroutineScope {
                    val watchdog = launch {
                        // Budget is one step for connect, one for the handshake, plus grace: with
                        // defaults, 2000*2+500 = 4500 ms.
                        delay(stepMs * 2L + GRACE_MS)
                        closeAll(open)
                    }
                    val s = Socket()
                    open.add(s)
                    val t0 = System.nanoTime()
                    // failedAt tells the phases apart: "relay_tcp" means connect failed, "tls"
                    // means connect succeeded and the handshake failed, and null means both
                    // completed.
                    val probe = try {
                        s.connect(InetSocketAddress(host, port), stepMs.toInt())
                        val tcp = msSince(t0)
                        val t1 = System.nanoTime()
                        try {
                            handshake(s, sni, port, stepMs.toInt(), open)
                            RelayTelemetry.Probe(failedAt = null, tcpMs = tcp, tlsMs = msSince(t1))
                        } catch (e: Exception) {
                            RelayTelemetry.Probe(failedAt = "tls", tcpMs = tcp, tlsMs = null, err = errName(e, s.isClosed))
                        }
                    } catch (e: Exception) {
                        RelayTelemetry.Probe(failedAt = "relay_tcp", tcpMs = null, tlsMs = null, err = errName(e, s.isClosed))
                    }
                    watchdog.cancel()
                    probe
                }
            } finally {
                closeAll(open)
            }
        }
    }

    /**
     * No timer runs here; the connect timeout and soTimeout bound the blocking. Returns false for
     * an unparseable address or any exception.
     */
    suspend fun tlsOk(address: String, sni: String, timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
        val (host, port) = split(address) ?: return@withContext false
        val open = Collections.synchronizedList(ArrayList<Socket>())
        try {
            val s = Socket()
            open.add(s)
            s.connect(InetSocketAddress(host, port), timeoutMs)
            handshake(s, sni, port, timeoutMs, open)
            true
        } catch (e: Exception) {
            errName(e, false)
            false
        } finally {
            // Closes each registered socket, ignoring close errors so the rest still get closed.
            for (socket in open) {
                try {
                    socket.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun closeAll(open: MutableList<Socket>) {
        // Iterating a synchronized list needs its lock held; runCatching keeps one failing close
        // from skipping the others.
        synchronized(open) { open.forEach { runCatching { it.close() } } }
    }

    private fun handshake(s: Socket, sni: String, port: Int, timeoutMs: Int, open: MutableList<Socket>) {
        // Bounds each blocking read during the handshake, not the handshake as a whole.
        s.soTimeout = timeoutMs
        val ctx = SSLContext.getInstance("TLS")
        // A fresh context per call, built on the trust manager from TlsTrust.
        ctx.init(null, arrayOf<TrustManager>(TlsTrust.trustManager), SecureRandom())
        // With autoClose set to false, closing the TLS socket leaves s open; s is closed through open.
        val t = ctx.socketFactory.createSocket(s, sni, port, false) as SSLSocket
        // Registered so timers and cleanup close the TLS layer as well as the raw socket.
        open.add(t)
        // Setting ALPN through SSLParameters is only available from API 29, so older devices
        // handshake without offering h2 or http/1.1.
        if (Build.VERSION.SDK_INT >= 29) {
            val params = t.sslParameters
            params.applicationProtocols = arrayOf("h2", "http/1.1")
            t.sslParameters = params
        }
        // Only TLS 1.3 and 1.2 are enabled, and only those the provider supports.
        t.enabledProtocols = t.supportedProtocols.filter { it == "TLSv1.3" || it == "TLSv1.2" }.toTypedArray()
        t.startHandshake()
        // Runs after the handshake, checking the negotiated session against the SNI name.
        TlsTrust.verify(t, sni)
    }

    /** Splits "host:port" (host may be bracketed) into host and a port in 1..65535. */
    fun split(address: String): Pair<String, Int>? {
        // The last colon is used so colons inside an IPv6 host stay in the host: "[::1]:443"
        // yields "::1" and 443. colon > 0 rejects an empty host part, and ports 0 or 70000 yield
        // null.
        val colon = address.lastIndexOf(':')
        if (colon > 0) {
            val pport = address.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
            if (pport != null) {
                val host = address.substring(0, colon).removePrefix("[").removeSuffix("]")
                if (!host.isBlank()) return host to pport
            }
        }
        return null
    }

}
