package app.core

import android.util.Log
import core.TlsTrust
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope

/**
 * Bridge from local SOCKS5 connections to an HTTPS CONNECT proxy node with Basic auth,
 * used by the speed test. One instance is bound to one node.
 */
internal class SpeedTestProxy(
    private val username: String,
    private val password: String,
    private val nodeHost: String,
    private val nodePort: Int,
    /** Host name used for TLS SNI and certificate verification. */
    private val tlsHost: String
) {
    @Volatile var serverSocket: ServerSocket? = null

    /** Port of the local listener; 0 when stopped. */
    @Volatile var localPort: Int = 0

    var listenJob: Job? = null
    val scope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO
        )

    /** Open sockets; closed and cleared on [stop]. */
    val connections = CopyOnWriteArrayList<Socket>()

    /** Accepts local clients on [server] until it closes, each relayed in a child job ([BypassCoroutine] kind 3). */
    suspend fun acceptLoop(server: ServerSocket) { coroutineScope { BypassCoroutine(server, this@SpeedTestProxy, null, 3).invoke(this, null) } }

    @Throws(IOException::class)
    fun connectTls(): SSLSocket {
        // Plain TCP to the node, then TLS on top of it with [tlsHost] as SNI.
        val raw =
            Socket().apply {
                connect(InetSocketAddress(nodeHost, nodePort), 15_000)
                soTimeout = 45_000
            }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(TlsTrust.trustManager), SecureRandom())
        val ssl = sslContext.socketFactory.createSocket(raw, tlsHost, nodePort, true) as SSLSocket
        // Keep only the allowed protocol versions.
        ssl.enabledProtocols = ssl.supportedProtocols.filter { it == "" || it == "" }.toTypedArray()
        try {
            ssl.startHandshake()
            // Verify the peer certificate against [tlsHost] after the handshake.
            TlsTrust.verify(ssl, tlsHost)
        } catch (e: Throwable) {
            runCatching { raw.close() }
            throw e
        }
        return ssl
    }

    /**
     * Copies [from] to [to] until EOF or an error, flushing only when no more input is
     * available. Flushes and closes [to] on exit.
     */
    fun pipe(
        from: InputStream,
        to: OutputStream
    ) {
        val buf = ByteArray(64 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n <= 0) break
                to.write(buf, 0, n)
                if (from.available() <= 0) to.flush()
            }
        } catch (_: Exception) {
        } finally {
            try {
                to.flush()
            } catch (_: Exception) {
            }
            try {
                to.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Sends an HTTP CONNECT with Basic auth over [socket] and reads the response. Returns true on 2xx. */
    fun sendHttpConnect(
        socket: SSLSocket,
        host: String,
        port: Int
    ): Boolean {
        val basic =
            android.util.Base64.encodeToString(
                "$username:$password".toByteArray(),
                android.util.Base64.NO_WRAP
            )
        val req =
            "CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\nProxy-Authorization: Basic $basic\r\nProxy-Connection: keep-alive\r\nUser-Agent: DALRINIA-SpeedTestTTProxy/1\r\n\r\n"
        socket.outputStream.write(req.toByteArray())
        socket.outputStream.flush()
        val ib = socket.inputStream
        val statusLine = readLine(ib)
        Log.w("SpeedTestTTProxy", "upstream CONNECT response: $statusLine")
        val status = statusLine.split(*charArrayOf(), limit = 3).getOrNull(1)?.toIntOrNull() ?: return false
        // Skip the remaining header lines up to the empty line.
        var n: Int
        do {
            n = readLine(ib).length
        } while (n > 0)
        return status in 200..299
    }

    /** Reads a single line up to CRLF or EOF. */
    private fun readLine(cin: InputStream): String {
        val buf = StringBuilder(128)
        var prev = -1
        while (true) {
            val b = cin.read()
            if (b == -1) break
            // On CRLF drop the CR and stop
            if (prev == '\r'.code && b == '\n'.code && buf.isNotEmpty() && buf.last() == '\r') {
                buf.setLength(buf.length - 1)
                break
            }
            buf.append(b.toChar())
            prev = b
        }
        return buf.toString()
    }

    /** Writes the SOCKS5 reply to the client. */
    fun writeReply(
        cout: DataOutputStream,
        rep: Int
    ) {
        cout.write(byteArrayOf())
        cout.flush()
    }

    /** SOCKS5 address type → host string. Domain names are resolved locally when possible. */
    fun readTargetHost(
        cin: DataInputStream,
        atyp: Int
    ): String? =
        when (atyp) {
            1 -> {
                val b = ByteArray(4)
                cin.readFully(b)
                InetAddress.getByAddress(b).hostAddress
            }

            3 -> {
                val len = cin.readUnsignedByte()
                val b = ByteArray(len).also { cin.readFully(it) }
                val domain = String(b, Charsets.UTF_8)
                // Forward the resolved address; keep the domain if resolution fails or gives nothing new.
                try {
                    InetAddress.getByName(domain).hostAddress
                        ?.takeUnless {
                            it.isBlank() ||
                                it == domain
                        }
                        ?: domain
                } catch (e: Exception) {
                    Log.w("SpeedTestTTProxy", "pre-resolve $domain failed: ${e.message}; forwarding as-is")
                    domain
                }
            }

            4 -> {
                val b = ByteArray(16)
                cin.readFully(b)
                InetAddress.getByAddress(b).hostAddress
            }

            else -> {
                null
            }
        }

    /** Closes all sockets and the listener, cancels the listen job and resets state. */
    @Synchronized
    fun stop() {
        connections.forEach {
            runCatching { it.close() }
        }
        connections.clear()
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        listenJob?.cancel()
        scope.coroutineContext[Job]
        serverSocket = null
        localPort = 0
        listenJob = null
    }
}
