/*
 * Serves one local SOCKS5 client: it reads the greeting and a CONNECT request, opens an upstream
 * socket, sends an HTTP CONNECT over it, and then relays bytes in both directions. Each failing
 * stage writes its own SOCKS reply code and returns. Both sockets are closed in the finally block
 * on every exit path. The relay runs as two child coroutines in the receiver scope, and the
 * function returns once both have finished.
 */
package app.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import core.LocalTrustTunnelProxy.httpConnect
import core.LocalTrustTunnelProxy.openUpstream
import core.LocalTrustTunnelProxy.pump
import core.LocalTrustTunnelProxy.readAddress
import core.LocalTrustTunnelProxy.writeReply
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.Socks5ClientHandler(client: Socket) {
    // A Ref is used so the finally block can close an upstream socket that is assigned later,
    // inside the try.
    val upstreamRef = Ref.ObjectRef<Socket?>()
    try {
        // This 45-second timeout applies to blocking reads on the client socket. A stalled peer
        // throws, ends in the catch block, and has its sockets closed.
        client.soTimeout = 45_000
        val inp = DataInputStream(client.getInputStream())
        val out = DataOutputStream(client.getOutputStream())

        val socksVer = inp.readUnsignedByte()
        if (socksVer != 0x05) {
            android.util.Log.w("LocalTTProxy", "client: not SOCKS5 (version=$socksVer)")
            return
        }
        val nmethods = inp.readUnsignedByte()
        // The offered method list is read in full so the next read starts at the request header.
        val methods = ByteArray(nmethods).also { inp.readFully(it) }

        // Always answer with "no authentication required"
        out.write(byteArrayOf(0x05, 0x00))
        out.flush()

        val ver = inp.readUnsignedByte()
        val cmd = inp.readUnsignedByte()
        // This reads and drops the reserved byte of the request header.
        inp.readUnsignedByte()
        val atyp = inp.readUnsignedByte()
        // Only CONNECT (command 1) is served. Reply 0x07 is SOCKS "command not supported".
        if (ver != 0x05 || cmd != 0x01) {
            android.util.Log.w("LocalTTProxy", "client: unsupported SOCKS command cmd=$cmd atyp=$atyp")
            writeReply(out, 0x07)
            return
        }

        val creds = getCredentials()
        // dirty is false when no credentials exist, and the same flag steers both address parsing
        // and the upstream open.
        val dirty = creds?.dirty == true
        // A null result from readAddress means an unknown address type, answered with 0x08,
        // "address type not supported".
        val host = readAddress(inp, atyp, dirty) ?: run {
            android.util.Log.w("LocalTTProxy", "client: bad ATYP=$atyp")
            writeReply(out, 0x08)
            return
        }
        // DataInputStream reads the port as an unsigned big-endian 16-bit value, matching the
        // SOCKS wire order.
        val port = inp.readUnsignedShort()
        android.util.Log.w("LocalTTProxy", "client CONNECT $host:$port")

        val upstream = try {
            openUpstream(dirty)
        } catch (e: Exception) {
            android.util.Log.e("LocalTTProxy", "upstream TLS open failed", e)
            // 0x04 is "host unreachable" and is used when the upstream connection cannot be
            // opened.
            writeReply(out, 0x04)
            return
        }
        upstreamRef.element = upstream

        val httpOk = try {
            httpConnect(upstream, host, port, creds)
        } catch (e: Exception) {
            android.util.Log.e("LocalTTProxy", "HTTP CONNECT failed for $host:$port", e)
            // An exception during HTTP CONNECT gets 0x01, general failure, while a false result
            // below gets 0x05, connection refused.
            writeReply(out, 0x01)
            return
        }
        if (!httpOk) {
            writeReply(out, 0x05)
            return
        }
        writeReply(out, 0x00)

        // Relay both directions until each side finishes
        val jobCopyUp = launch { pump(client, upstream) }
        val jobCopyDown = launch { pump(upstream, client) }
        // Both jobs are joined so that the finally block does not close the sockets while either
        // direction is still copying.
        jobCopyUp.join()
        jobCopyDown.join()
    } catch (e: Exception) {
        android.util.Log.w("LocalTTProxy", "handleClient error: ${e.message}")
    } finally {
        try { upstreamRef.element?.close() } catch (_: Exception) {}
        try { client.close() } catch (_: Exception) {}
    }
}
