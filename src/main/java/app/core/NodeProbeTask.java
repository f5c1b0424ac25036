/*
 * Tests a proxy node end to end and sums up the result as a ProbeReading (verdict and bytes
 * received). The task opens TLS to the proxy and asks it for a tunnel to host:443. It then runs a
 * second TLS handshake with host through that tunnel and sends an HTTP GET for path. It counts
 * body bytes until maxBytes is reached, the stream ends or twice the timeout passes. Each failure
 * point maps to a verdict: INCONCLUSIVE, SILENT, STALLED or ANSWERED. The shared openSockets list
 * goes to connectTls, and the tunneled socket is added to it.
 */
package app.core;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import core.TlsTrust;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public final class NodeProbeTask implements Function0 {
    public final ProxyNode proxy;
    public final String host;
    public final String path;
    public final long maxBytes;
    public final long timeoutMs;
    public final CopyOnWriteArrayList openSockets;

    public NodeProbeTask(ProxyNode proxy, String host, String path, long maxBytes, long timeoutMs, CopyOnWriteArrayList openSockets) {
        this.proxy = proxy;
        this.host = host;
        this.path = path;
        this.maxBytes = maxBytes;
        this.timeoutMs = timeoutMs;
        this.openSockets = openSockets;
    }

    @Override
    public final Object invoke() {
        String host2 = this.host;
        String str = this.path;
        // Narrowed to int for use as a socket timeout in milliseconds. The read deadline below
        // also uses it.
        int i = (int) this.timeoutMs;
        ProxyNode resolvedHost = this.proxy;
        CopyOnWriteArrayList copyOnWriteArrayList = this.openSockets;
        SSLSocket connectTls = ProxyProbe.connectTls(resolvedHost, i, copyOnWriteArrayList);
        if (connectTls == null) {
            return new ProbeReading(ProbeVerdict.INCONCLUSIVE, 0);
        }
        Integer num = null;
        try {
            ProxyNode t = resolvedHost;
            // Any exception while setting up the tunnel leaves num null, which counts as
            // INCONCLUSIVE.
            Integer connectThroughProxy = ProxyProbe.connectThroughProxy(connectTls, t, host2, 443);
            num = connectThroughProxy;
        } catch (Exception e) {
        }
        // 407: the proxy asks for authentication
        if (num == null || num.intValue() == 407) {
            return new ProbeReading(ProbeVerdict.INCONCLUSIVE, 0);
        } else if (num.intValue() >= 500) {
            return new ProbeReading(ProbeVerdict.SILENT, 0);
        } else if (num.intValue() < 200 || num.intValue() >= 300) {
            return new ProbeReading(ProbeVerdict.INCONCLUSIVE, 0);
        } else {
            SSLSocket tlsSocket;
            try {
                tlsSocket = ProxyProbe.createTlsSocket(connectTls, host2, 443);
                copyOnWriteArrayList.add(tlsSocket);
                // The timeout set here bounds both the handshake and each later read.
                tlsSocket.setSoTimeout(i);
                tlsSocket.startHandshake();
            } catch (SocketTimeoutException e5) {
                // A handshake timeout means the tunnel stalled. A handshake rejection is
                // INCONCLUSIVE instead.
                return new ProbeReading(ProbeVerdict.STALLED, 0);
            } catch (SSLHandshakeException e6) {
                return new ProbeReading(ProbeVerdict.INCONCLUSIVE, 0);
            } catch (Exception e7) {
                return new ProbeReading(ProbeVerdict.STALLED, 0);
            }
            long received = 0;
            try {
                TlsTrust.verify(tlsSocket, host2);
                // Connection: close makes the server end the stream after the body, so reading can
                // stop at EOF.
                String stringBuilder = "GET " + str + " HTTP/1.1\r\nHost: " + host2 + "\r\nUser-Agent: DALRINIA-NodeProbe/1\r\nAccept: */*\r\nConnection: close\r\n\r\n";
                OutputStream sslOut = tlsSocket.getOutputStream();
                byte[] bytes = stringBuilder.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                sslOut.write(bytes);
                tlsSocket.getOutputStream().flush();
                InputStream inputStream = tlsSocket.getInputStream();
                Intrinsics.checkNotNull(inputStream);
                InputStream ins = inputStream;
                String line = ProxyProbe.readLine(ins);
                // Second token of the status line is the status code
                String statusCode = (String) CollectionsKt.getOrNull(StringsKt.split(line, new char[]{' '}, false, 3), 1);
                Integer y;
                // A missing or non-numeric status code is treated as a stall, not as a refusal.
                if (statusCode == null || (y = StringsKt.toIntOrNull(statusCode)) == null) {
                    return new ProbeReading(ProbeVerdict.STALLED, 0);
                }
                int intValue = y.intValue();
                if (200 > intValue || intValue >= 300) {
                    return new ProbeReading(ProbeVerdict.INCONCLUSIVE, 0);
                }
                // Skip the response headers
                while (ProxyProbe.readLine(ins).length() > 0) {
                }
                byte[] buf = new byte[16384];
                // The body gets twice the socket timeout: with timeoutMs = 5000 the budget is 10
                // s. The deadline is checked only between reads, and each blocking read is bounded
                // by the socket timeout.
                long deadline = System.currentTimeMillis() + (2 * ((long) i));
                while (received < maxBytes && System.currentTimeMillis() < deadline) {
                    int read = ins.read(buf);
                    if (read < 0) {
                        break;
                    }
                    received += (long) read;
                }
                // Only reaching maxBytes counts as ANSWERED. An early EOF or a passed deadline
                // gives STALLED, with the partial count kept.
                if (received >= maxBytes) {
                    return new ProbeReading(ProbeVerdict.ANSWERED, received);
                }
                return new ProbeReading(ProbeVerdict.STALLED, received);
            } catch (SSLPeerUnverifiedException e2) {
                // received carries the bytes counted so far into the verdict.
                return new ProbeReading(ProbeVerdict.INCONCLUSIVE, received);
            } catch (Exception e3) {
                return new ProbeReading(ProbeVerdict.STALLED, received);
            } finally {
                try {
                    // The tunneled socket is closed on every exit path after the handshake. A
                    // failure while closing is wrapped and dropped.
                    tlsSocket.close();
                } catch (Throwable ex) {
                    ResultKt.createFailure(ex);
                }
            }
        }
    }
}
