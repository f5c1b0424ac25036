package app.core

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Run one accepted client socket through the minimal SOCKS5 state machine.
 * Sequence: read greeting → answer with no-auth → read CONNECT → open the
 * upstream TLS socket and send an HTTP CONNECT → reply → start two relay
 * coroutines.
 */
internal suspend fun CoroutineScope.serveSocks(proxy: SpeedTestProxy, socket: Socket) {
    val upstreamHolder = AtomicReference<SSLSocket?>(null)
    proxy.connections.add(socket)
    try {
        // A client silent for 45 seconds times out, and the catch below ends the session.
        socket.soTimeout = 45_000
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())

        if (input.readUnsignedByte() != 5) return // SOCKS5 only
        val methodCount = input.readUnsignedByte()
        // The offered methods are discarded; the reply always selects no-auth (0) whatever was
        // offered.
        input.readFully(ByteArray(methodCount))
        output.write(byteArrayOf(5, 0))
        output.flush()

        val version = input.readUnsignedByte()
        val command = input.readUnsignedByte()
        input.readUnsignedByte() // RSV
        val addressType = input.readUnsignedByte()
        if (version != 5 || command != 1) {
            // Only CONNECT is supported; everything else → COMMAND_NOT_SUPPORTED.
            proxy.writeReply(output, 7)
            return
        }

        val targetHost = proxy.readTargetHost(input, addressType) ?: run {
            proxy.writeReply(output, 8) // ADDRESS_TYPE_NOT_SUPPORTED
            return
        }
        // The port is two bytes, big-endian and unsigned, so 0 to 65535.
        val targetPort = input.readUnsignedShort()
        Log.w("SpeedTestTTProxy", "client CONNECT $targetHost:$targetPort")

        val upstream = try {
            proxy.connectTls()
        } catch (e: Exception) {
            Log.e("SpeedTestTTProxy", "upstream TLS open failed", e)
            proxy.writeReply(output, 4) // HOST_UNREACHABLE
            return
        }
        // This is stored before HTTP CONNECT so the finally block closes the upstream even if
        // CONNECT fails.
        upstreamHolder.set(upstream)

        val connected = try {
            proxy.sendHttpConnect(upstream, targetHost, targetPort)
        } catch (e: Exception) {
            Log.e("SpeedTestTTProxy", "HTTP CONNECT failed for $targetHost:$targetPort", e)
            proxy.writeReply(output, 1) // GENERAL_FAILURE
            return
        }
        if (!connected) {
            proxy.writeReply(output, 5) // CONNECTION_REFUSED
            return
        }
        proxy.writeReply(output, 0) // SUCCEEDED

        // One relay per direction; wait for both to finish.
        val upload = launch { proxy.pipe(socket.getInputStream(), upstream.outputStream) }
        val download = launch { proxy.pipe(upstream.inputStream, socket.getOutputStream()) }
        // The session stays open until both directions finish; only then does cleanup close the
        // sockets.
        upload.join()
        download.join()
    } catch (e: Exception) {
        // Session errors end the session quietly.
        e.message
    } finally {
        proxy.connections.remove(socket)
        runCatching { upstreamHolder.get()?.close() }
        runCatching { socket.close() }
    }
}
