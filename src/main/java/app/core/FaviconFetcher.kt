/*
 * Looks up a site's icon over HTTPS only. findIcon fetches the domain's root page, pulls icon link
 * tags from it and ranks them, then tries up to five URLs through fetchResource until the caller's
 * accept check passes. Every URL, redirect targets included, must pass parseSecureUrl: https, port
 * 443, no credentials. The shared lazy client, the link pattern and the size cap are companion
 * state; the dns resolver drops non-public addresses and fails when none remain.
 */
package app.core

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale

abstract class FaviconFetcher {

    companion object {
        /**
         * Built on first use; fetchResource's catch turns any failure inside it, including a
         * failed cast, into null.
         */
        val httpClient: Lazy<OkHttpClient> = lazy { ComponentFactory2(1).invoke() as OkHttpClient }
        /**
         * Each match runs from "<link" to the first '>', so attributes are read from that slice
         * only.
         */
        val LINK_PATTERN = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)

        /** Resolves only to public addresses, so an icon fetch never reaches the local network. */
        @JvmField val dns: Dns = object : Dns {
            // If the filter leaves nothing, the resolver throws UnknownHostException instead of
            // returning an empty list.
            override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
                .filter { isPublicAddress(it) }.ifEmpty { throw UnknownHostException("no public address for $hostname") }
        }

        // Upper bound for a downloaded body
        private const val MAX_BODY_BYTES = 262144

        /**
         * Returns the first body the accept predicate approves, or null if the domain does not
         * form a valid secure URL or no candidate passes.
         */
        fun findIcon(domain: String, accept: (ByteArray) -> Boolean): ByteArray? {
            val baseUrl = "https://$domain/"
            // A domain with a port, such as "a.com:8080", fails here and nothing is fetched.
            if (parseSecureUrl(baseUrl) == null) return null

            val page = fetchResource(baseUrl, allowHtml = true)
            // Uses the URL after redirects, so relative hrefs resolve against where the page was
            // served; if the page fetch failed, the well-known paths still resolve against
            // baseUrl.
            val baseForResolve = page?.first ?: baseUrl
            // Decoded as UTF-8 whatever charset the page declares.
            val html = page?.second?.toString(Charsets.UTF_8)

            val candidates = if (html == null) {
                emptyList()
            } else {
                LINK_PATTERN.findAll(html).mapNotNull { link ->
                    val linkTag = link.value
                    val rel = getAttribute(linkTag, "rel")
                        ?.lowercase(Locale.ROOT)
                        ?: return@mapNotNull null

                    // Split on single spaces, so rel="shortcut icon" yields the token "icon" and
                    // is kept.
                    if (rel.split(' ').none { token ->
                            token == "icon" ||
                                    token == "apple-touch-icon" ||
                                    token == "apple-touch-icon-precomposed"
                        }
                    ) {
                        return@mapNotNull null
                    }

                    val href = getAttribute(linkTag, "href")
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    if (href.startsWith("data:", ignoreCase = true)) return@mapNotNull null
                    // SVG is excluded by declared type or by path, ignoring any query:
                    // "/logo.svg?v=2" is skipped.
                    if (getAttribute(linkTag, "type")?.lowercase(Locale.ROOT)?.contains("svg") == true ||
                        href.substringBefore('?').lowercase(Locale.ROOT).endsWith(".svg")
                    ) {
                        return@mapNotNull null
                    }

                    // Takes the width before 'x': "192x192" gives 192, "16x16 32x32" gives 16, and
                    // "any" or a missing attribute gives 32.
                    val size = getAttribute(linkTag, "sizes")
                        ?.lowercase(Locale.ROOT)
                        ?.let { it.substringBefore('x').toIntOrNull() }
                        ?: 32

                    // Candidates sort ascending on size plus penalty, so a plain 32px icon (32)
                    // comes before a 180px apple-touch icon (1180).
                    val orderPenalty = if (rel.contains("apple-touch-icon")) 1000 else 0
                    // Hrefs that don't resolve to a secure URL are dropped.
                    resolveUrl(baseForResolve, href)?.let { it to (size + orderPenalty) }
                }.sortedBy { it.second }.map { it.first }.distinct().toList()
            }

            // The two well-known paths are always tried before page candidates; distinct removes
            // repeats and take(5) caps the fetches, stopping at the first accepted body.
            return (listOfNotNull(
                resolveUrl(baseForResolve, "/apple-touch-icon.png"),
                resolveUrl(baseForResolve, "/favicon.ico")
            ) + candidates).distinct().take(5).firstNotNullOfOrNull { iconUrl ->
                val bytes = fetchResource(iconUrl, allowHtml = false)?.second ?: return@firstNotNullOfOrNull null
                if (accept(bytes)) bytes else null
            }
        }

        /**
         * Returns the final URL with the body, or null on a bad URL, a fourth redirect, a non-2xx
         * status, a missing body, an oversized non-page resource or any exception.
         */
        fun fetchResource(rawUrl: String, allowHtml: Boolean): Pair<String, ByteArray>? {
            try {
                var url = parseSecureUrl(rawUrl) ?: return null
                var redirects = 0
                while (true) {
                    val request = Request.Builder()
                        .url(url)
                        .header(
                            "User-Agent",
                            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 " +
                                "(KHTML, like Gecko) Chrome Mobile Safari/537.36"
                        )
                        .get()
                        .build()

                    // use closes each response, redirects included, before the loop moves on.
                    FirebasePerfOkHttpClient.execute(httpClient.value.newCall(request)).use { response ->
                        if (response.isRedirect) {
                            if (++redirects > 3) return null
                            val location = response.header("Location") ?: return null
                            // Location is resolved against the current URL and rechecked, so a
                            // redirect can't leave https on port 443.
                            url = url.resolve(location)?.toString()
                                ?.let(::parseSecureUrl) ?: return null
                            // Leaves only the use block; the while loop repeats with the new url.
                            return@use
                        }
                        if (!response.isSuccessful) return null

                        val body = response.body ?: return null
                        // contentLength is -1 when unknown, so such bodies pass here and fall to
                        // the streaming check.
                        if (!allowHtml && body.contentLength() > MAX_BODY_BYTES) return null

                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        body.byteStream().use { input ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                // Checked after writing, so a truncated page can hold up to 8192
                                // bytes past the cap.
                                if (output.size() > MAX_BODY_BYTES) {
                                    // Pages keep what was read so far, other resources are rejected
                                    if (!allowHtml) return null
                                    break
                                }
                            }
                        }
                        return url.toString() to output.toByteArray()
                    }
                }
            } catch (e: Exception) {
                return null
            }
        }

        fun parseSecureUrl(rawUrl: String): HttpUrl? {
            val url = rawUrl.toHttpUrlOrNull() ?: return null
            if (!url.isHttps || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) {
                return null
            }
            return url
        }

        fun resolveUrl(baseUrl: String, value: String): String? =
            baseUrl.toHttpUrlOrNull()
                ?.resolve(value.trim())
                ?.toString()
                ?.takeIf { parseSecureUrl(it) != null }

        fun getAttribute(tag: String, name: String): String? {
            // Matches double-quoted, single-quoted or unquoted values; the first match in the tag
            // wins.
            val pattern = Regex(
                "\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                RegexOption.IGNORE_CASE
            )
            val match = pattern.find(tag) ?: return null
            // Group 1 is the whole alternation, so dropping two leaves the three value groups; an
            // empty quoted value such as rel="" gives null.
            return match.groupValues.drop(2).firstOrNull { it.isNotEmpty() }
        }

        fun isPublicAddress(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress
            ) {
                return false
            }
            val bytes = address.address
            return when (address) {
                is Inet4Address -> {
                    // Masking with 0xff reads the byte unsigned, so 0xC0 gives 192 rather than
                    // -64.
                    val a = bytes[0].toInt() and 0xff
                    val b = bytes[1].toInt() and 0xff
                    // Refuses 0/8, 10/8, 127/8, 100.64/10, 169.254/16, 172.16/12, 192.168/16 and
                    // everything from 224 up.
                    !(a == 0 || a == 10 || a == 127 || (a == 100 && b in 64..127) ||
                        (a == 169 && b == 254) || (a == 172 && b in 16..31) ||
                        (a == 192 && b == 168) || a >= 224)
                }
                is Inet6Address -> {
                    // Masking with 0xfe makes both 0xfc and 0xfd give 0xfc, so all of fc00::/7 is
                    // refused.
                    val firstByte = bytes[0]
                    // Matches the ::ffff:a.b.c.d form: ten zero bytes, then two 0xff bytes.
                    val isMapped = bytes.take(10).all { it == 0.toByte() } &&
                        (bytes[10].toInt() and 0xff) == 0xff &&
                        (bytes[11].toInt() and 0xff) == 0xff
                    // An IPv4-mapped address is judged by its IPv4 part
                    if (isMapped) {
                        isPublicAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
                    } else {
                        (firstByte.toInt() and 0xfe) != 0xfc
                    }
                }
                else -> false
            }
        }
    }
}
