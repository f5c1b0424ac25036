/*
 * Checks, for requests to hosts that are not built in, that the SHA-256 hash of the server's leaf
 * public key is in an allowed list. The list comes from a tag on the request when one is present,
 * and otherwise from the host's entry in the hosts document. With no list, the request goes
 * through unchecked. A missing handshake or an unknown key fails the call with
 * SSLPeerUnverifiedException before the request is passed on down the chain.
 */
package app.core;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Response;
import okio.ByteString;

public final class CertificatePinInterceptor implements Interceptor {
    public static final CertificatePinInterceptor INSTANCE = new CertificatePinInterceptor();

    @Override // okhttp3.Interceptor
    public Response intercept(Interceptor.Chain chain) {
        try {
            Certificate certificate;
            X509Certificate leaf;
            Intrinsics.checkNotNullParameter(chain, "chain");
            String host = chain.request().url().host();
            // Built-in hosts skip the pin check entirely.
            if (!ApiHostFailoverInterceptor.isBakedHost(host)) {
                List list = null;
                // A per-request tag takes precedence over the hosts document, even when its list
                // differs.
                PinningTag pinningTag = (PinningTag) chain.request().tag(PinningTag.class);
                if (pinningTag != null) {
                    list = pinningTag.pins;
                } else {
                    HostEntry findHost = ApiHostsDocument.INSTANCE.findHost(host);
                    if (findHost != null) {
                        list = findHost.pins;
                    }
                }
                if (list != null) {
                    Connection connection = chain.connection();
                    Handshake handshake;
                    List<Certificate> list2;
                    // Any missing link (no connection, no handshake or no peer list) leaves
                    // certificate null. Otherwise the first peer certificate is the server's leaf;
                    // an empty list makes first() throw, and the outer catch rethrows that.
                    if (connection == null || (handshake = connection.handshake()) == null || (list2 = handshake.peerCertificates()) == null) {
                        certificate = null;
                    } else {
                        certificate = (Certificate) CollectionsKt.first(list2);
                    }
                    if (certificate instanceof X509Certificate) {
                        leaf = (X509Certificate) certificate;
                    } else {
                        leaf = null;
                    }
                    // Without a TLS handshake, such as when the chain has no connection, the key
                    // cannot be checked, so the request is refused rather than sent.
                    if (leaf == null) {
                        throw new SSLPeerUnverifiedException(LogHelper.concat(host, ": no TLS handshake to pin"));
                    }
                    ByteString empty = ByteString.EMPTY;
                    // The hash covers the encoded public key rather than the whole certificate, so
                    // a reissued certificate with the same key still matches.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(leaf.getPublicKey().getEncoded());
                    byte[] data = Arrays.copyOf(digest, digest.length);
                    Intrinsics.checkNotNullParameter(data, "data");
                    byte[] copyOf = Arrays.copyOf(data, data.length);
                    Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
                    // Pins are compared as standard Base64 text of the 32-byte digest, so each
                    // list entry must be the 44-character padded form.
                    if (!list.contains(ByteString.of(copyOf).base64())) {
                        throw new SSLPeerUnverifiedException(LogHelper.concat(host, ": leaf key not in the signed list"));
                    }
                    return chain.proceed(chain.request());
                }
            }
            return chain.proceed(chain.request());
        } catch (Throwable thrown) {
            // Checked exceptions, such as the pinning failure or a missing digest algorithm, are
            // rethrown unchanged even though this override declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
