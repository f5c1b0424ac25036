package core

import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Certificate checks for raw TLS sockets to VPN entries: the system CAs, then the host name. */
object TlsTrust {
    @JvmField val trustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

    /** Throws (and closes the socket) when the peer certificate does not cover host. */
    @JvmStatic fun verify(socket: SSLSocket, host: String) {
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.session)) {
            runCatching { socket.close() }
            throw SSLPeerUnverifiedException("certificate does not match $host")
        }
    }
}
