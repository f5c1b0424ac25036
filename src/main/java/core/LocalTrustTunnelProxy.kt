package core

import android.util.Log
import app.core.Credentials
import app.core.SuspendTask
import app.core.bundledProxyCredential
import app.core.getCredentials
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The bundled ("k3") API proxy: a SOCKS5 listener on 127.0.0.1 whose connections
 * [Socks5ClientHandler] carries to the TrustTunnel node of the current credentials
 * (TLS + HTTP CONNECT with Basic auth).
 */
object LocalTrustTunnelProxy {
    private const val TAG = "LocalTTProxy"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The listener and its port; the accept loop (SuspendTask kind 5) clears both when it ends. */
    @Volatile var serverSocket: ServerSocket? = null
    @Volatile var port: Int = 0

    /** Starts the listener once; returns its port, or 0 when it cannot start. */
    @Synchronized
    fun ensureStarted(): Int {
        serverSocket?.takeIf { !it.isClosed }?.let { return it.localPort }
        return try {
            val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            serverSocket = s
            port = s.localPort
            scope.launch { SuspendTask(null, s, null, 5).invoke(this) }
            s.localPort
        } catch (e: Exception) {
            Log.e(TAG, "listener failed: ${e.message}")
            0
        }
    }

    fun writeReply(out: DataOutputStream, rep: Int) {
        out.write(byteArrayOf(0x05, rep.toByte(), 0x00, 0x01, 0, 0, 0, 0, 0, 0))
        out.flush()
    }

    /** SOCKS5 target address; domain names are resolved here for the bundled node, passed on for a personal one. */
    fun readAddress(inp: DataInputStream, atyp: Int, dirty: Boolean): String? = when (atyp) {
        1 -> InetAddress.getByAddress(ByteArray(4).also { inp.readFully(it) }).hostAddress
        4 -> InetAddress.getByAddress(ByteArray(16).also { inp.readFully(it) }).hostAddress
        3 -> {
            val domain = String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }, Charsets.US_ASCII)
            if (dirty) domain else runCatching { InetAddress.getByName(domain).hostAddress }.getOrNull() ?: domain
        }
        else -> null
    }

    /** TLS connection to the node of the personal ([dirty]) or the bundled credentials. */
    fun openUpstream(dirty: Boolean): SSLSocket {
        val creds = (if (dirty) getCredentials() else bundledProxyCredential()) ?: throw IOException("no credentials")
        val node = creds.host as String
        val host = node.substringBeforeLast(':')
        val port = node.substringAfterLast(':', "443").toIntOrNull() ?: 443
        val raw = Socket()
        try {
            raw.apply { connect(InetSocketAddress(host, port), 15_000); soTimeout = 45_000 }
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(TlsTrust.trustManager), SecureRandom())
            val ssl = ctx.socketFactory.createSocket(raw, host, port, true) as SSLSocket
            ssl.startHandshake()
            TlsTrust.verify(ssl, host)
            return ssl
        } catch (e: Throwable) {
            runCatching { raw.close() }
            throw e
        }
    }

    /** HTTP CONNECT with Basic auth through [upstream]; true on a 2xx answer. */
    fun httpConnect(upstream: Socket, host: String, port: Int, creds: Credentials?): Boolean {
        val auth = creds?.let {
            val basic = android.util.Base64.encodeToString("${it.data}:${it.cache}".toByteArray(), android.util.Base64.NO_WRAP)
            "Proxy-Authorization: Basic $basic\r\n"
        } ?: ""
        upstream.getOutputStream().apply {
            write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n$auth\r\n".toByteArray())
            flush()
        }
        val inp = upstream.getInputStream()
        val status = readLine(inp).split(' ').getOrNull(1)?.toIntOrNull() ?: return false
        while (readLine(inp).isNotEmpty()) Unit
        return status in 200..299
    }

    private fun readLine(inp: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }

    /** Copies [from] to [to] until either side ends, then shuts [to]'s output. */
    fun pump(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream(), 64 * 1024)
        } catch (_: Exception) {
        } finally {
            runCatching { to.shutdownOutput() }
        }
    }
}
