package app.core

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import javax.net.ssl.SSLSocket
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One SOCKS5 client of the speed test's local proxy ([VpnSuspendTask] kind 1): answers the SOCKS5
 * handshake, opens TLS to the proxy node, sends HTTP CONNECT, then pipes both directions.
 */
internal class SocketRelayTask(
    private val relay: SpeedTestProxy,
    private val client: Socket,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        relay.connections.add(client)
        var upstream: SSLSocket? = null
        try {
            client.soTimeout = 45_000
            val inp = DataInputStream(client.getInputStream())
            val out = DataOutputStream(client.getOutputStream())
            if (inp.readUnsignedByte() != 0x05) return Unit
            inp.readFully(ByteArray(inp.readUnsignedByte()))
            out.write(byteArrayOf(0x05, 0x00))
            out.flush()
            val ver = inp.readUnsignedByte()
            val cmd = inp.readUnsignedByte()
            inp.readUnsignedByte()
            val atyp = inp.readUnsignedByte()
            if (ver != 0x05 || cmd != 0x01) {
                relay.writeReply(out, 0x07)
                return Unit
            }
            val host = relay.readTargetHost(inp, atyp) ?: run {
                relay.writeReply(out, 0x08)
                return Unit
            }
            val port = inp.readUnsignedShort()
            val tls = try {
                relay.connectTls()
            } catch (e: Exception) {
                Log.w("SpeedTestTTProxy", "upstream TLS failed: ${e.message}")
                relay.writeReply(out, 0x04)
                return Unit
            }
            upstream = tls
            relay.connections.add(tls)
            if (!relay.sendHttpConnect(tls, host, port)) {
                relay.writeReply(out, 0x05)
                return Unit
            }
            relay.writeReply(out, 0x00)
            val up = scope.launch { relay.pipe(client.getInputStream(), tls.outputStream) }
            val down = scope.launch { relay.pipe(tls.inputStream, client.getOutputStream()) }
            up.join()
            down.join()
        } catch (e: Exception) {
            Log.w("SpeedTestTTProxy", "client error: ${e.message}")
        } finally {
            runCatching { upstream?.close() }
            runCatching { client.close() }
            relay.connections.remove(client)
            upstream?.let { relay.connections.remove(it) }
        }
        return Unit
    }
}
