package com.dalrinia.vpn.handler

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Collections

/** Latency checks: a TCP connect to a server, and one HTTP request through the local proxy. */
object SpeedtestManager {
    private const val TIMEOUT_MS = 3000
    private val sockets: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

    /** Connect time to [host]:[port] in ms, -1 when it fails. */
    suspend fun tcping(host: String, port: Int): Long = withContext(Dispatchers.IO) {
        val socket = Socket()
        sockets.add(socket)
        try {
            val start = System.currentTimeMillis()
            socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1L
        } finally {
            sockets.remove(socket)
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /** Delay in ms of one request through the HTTP proxy on [port] (-1 on failure), and a status text. */
    suspend fun testConnection(context: Context, port: Int): Pair<Long, String> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
            conn = URL(app.core.ApiEndpoints.hostUrl("https://www.gstatic.com/generate_204")).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.useCaches = false
            val start = System.currentTimeMillis()
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - start
            if (code == 204 || code == 200) elapsed to "HTTP $code" else -1L to "HTTP $code"
        } catch (e: Exception) {
            -1L to (e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    fun closeAllTcpSockets() {
        synchronized(sockets) { sockets.forEach { try { it.close() } catch (_: Exception) {} }; sockets.clear() }
    }
}
