package app.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/** Plain HttpURLConnection requests, optionally through the local HTTP proxy on [port]. */
object HttpProbe {
    /** Opens [url]; a [port] above 0 goes through the local proxy. Null when it cannot open. */
    @JvmStatic fun open(url: String, port: Int, connectTimeout: Int, readTimeout: Int, followRedirects: Boolean): HttpURLConnection? =
        try {
            val u = URL(url)
            val conn = (if (port > 0) u.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) else u.openConnection()) as HttpURLConnection
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            conn.instanceFollowRedirects = followRedirects
            conn
        } catch (e: Exception) {
            null
        }

    /**
     * Body of a GET to [url] (through the local proxy when [port] > 0). A 403 means the
     * subscription expired; other failures throw IOException.
     */
    @JvmStatic fun fetchBody(port: Int, url: String, userAgent: String?): String {
        val conn = open(url, port, 15000, 15000, true) ?: throw IOException("cannot open $url")
        try {
            conn.setRequestProperty("User-Agent", if (userAgent.isNullOrBlank()) "ASMO360VPN/3.0.9" else userAgent)
            val code = conn.responseCode
            if (code == 403) {
                val body = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw SubscriptionExpiredException(body.ifEmpty { "Subscription expired" })
            }
            if (code !in 200..299) throw IOException("HTTP error: $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
