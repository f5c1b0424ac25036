/*
 * Takes DNS upstreams from a subscription URI's dns and dns_fallback query parameters and stores
 * them under KEY as two comma-joined lines. remember parses a URI with fromUri and writes encode's
 * output, and current reads it back through decodeStored. appendTo adds the stored lists to
 * another line as query parameters, using queryFor. Every list passes through parseList, which
 * trims entries, keeps only those isValidUpstream accepts, removes duplicates and caps the count
 * at MAX_UPSTREAMS. When ProtectionSync.enabledInBuild is false, current returns null and remember
 * returns without writing.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.config.BundledConfigs
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object ProtectionDns {
    const val KEY = "protection_dns_v1"

    private const val TAG = "ProtectionDns"

    private const val MAX_UPSTREAMS = 4

    const val CORE_HAS_DNS_FALLBACK = true

    data class Upstreams(
        val primary: List<String>,

        val fallback: List<String>,
    )

    /**
     * Any failure while reading or parsing becomes null.
     */
    fun current(): Upstreams? =
        if (!ProtectionSync.enabledInBuild) null else runCatching {
            decodeStored(MmkvManager.decodeSettingsString(KEY))
        }.getOrNull()

    fun appendTo(line: String, upstreams: Upstreams?): String {
        val pin = queryFor(upstreams)
        // The line stays unchanged when there is nothing to pin or when it already carries a dns
        // parameter.
        return if (pin.isEmpty() || "?dns=" in line || "&dns=" in line) {
            line
        } else {
            val h = line.indexOf('#')
            val urlBase = if (h >= 0) line.substring(0, h) else line
            urlBase + (if ('?' in urlBase) pin else "?${pin.removePrefix("&")}") + if (h >= 0) line.substring(h) else ""
        }
    }

    /**
     * The result starts with '&' so appendTo can append it after an existing query. dns_fallback
     * is added only when that list is non-empty.
     */
    fun queryFor(upstreams: Upstreams?): String {
        if (upstreams == null) return ""
        val builder = StringBuilder("&dns=")
        builder.append(enc(upstreams.primary.joinToString(",")))
        if (upstreams.fallback.isNotEmpty()) {
            builder.append("&dns_fallback=")
            builder.append(enc(upstreams.fallback.joinToString(",")))
        }
        return builder.toString()
    }

    /**
     * True only for a stored subscription marked protected whose URL starts with http and is not
     * bundled. Any exception gives false.
     */
    fun isPersonalSubscription(selectId: String?): Boolean = runCatching {
        if (selectId.isNullOrEmpty()) {
            false
        } else {
            MmkvManager.decodeSubscription(selectId)?.let {
                it.isProtected && it.url.startsWith("http", ignoreCase = true) && !BundledConfigs.isBundledUri(it.url)
            } ?: false
        }
    }.getOrDefault(false)

    fun remember(uri: String) {
        if (!ProtectionSync.enabledInBuild) return
        val upstreams = fromUri(uri)
        val encoded = upstreams?.let(::encode)
        // Comparing first avoids rewriting a value that has not changed.
        if (MmkvManager.decodeSettingsString(KEY) != encoded) {
            MmkvManager.encodeSettings(KEY, encoded)
        }
    }

    /**
     * Malformed percent-encoding falls back to the raw value.
     */
    private fun decode(value: String): String = try {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (e: Exception) {
        value
    }

    /**
     * Null or empty input gives an empty list. distinct runs before take, so duplicates do not use
     * up slots.
     */
    fun parseList(raw: String?): List<String> = raw.orEmpty().split(',')
        .map { it.trim() }
        .filter { isValidUpstream(it) }
        .distinct()
        .take(MAX_UPSTREAMS)

    private val SCHEME_URL = Regex("^(tls|https|quic|tcp|udp|sdns|h3)://[A-Za-z0-9._~:/?#\\[\\]@!\$&'()*+;=%-]+\$")

    fun isValidUpstream(u: String): Boolean = when {
        // Entries that are empty or longer than 256 characters are rejected before any pattern is
        // checked.
        u.isEmpty() || u.length > 256 -> false
        SCHEME_URL.matches(u) -> true
        else -> IPV4_PORT.matchEntire(u)?.let { ip ->
            val octetsOk = (1..4).all { (ip.groupValues[it].toIntOrNull() ?: 256) <= 255 }
            val portOk = ip.groupValues[5].removePrefix(":").run { isEmpty() || toInt() in 1..65535 }
            octetsOk && portOk
        } ?: (IPV6_PORT.matchEntire(u)?.groupValues?.get(1)?.removePrefix(":")?.run { isEmpty() || toInt() in 1..65535 } == true)
    }

    /**
     * limit = 2 makes the first line the primary list and everything after it the fallback list.
     * Without a primary entry the result is null, even if a fallback exists.
     */
    fun decodeStored(raw: String?): Upstreams? = raw.orEmpty().split('\n', limit = 2).let {
        parseList(it[0]).takeIf { primary -> primary.isNotEmpty() }
            ?.let { primary -> Upstreams(primary, parseList(it.getOrNull(1))) }
    }

    /**
     * Query parts without '=' are dropped, and a repeated key keeps its last value. Fallback
     * entries that already appear in the primary list are removed.
     */
    fun fromUri(uri: String): Upstreams? = (try { URI(uri.trim()).rawQuery } catch (e: Exception) { null })
        ?.split('&')
        ?.mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to decode(it[1]) } }
        ?.toMap()
        ?.let { params ->
            parseList(params["dns"]).takeIf { primary -> primary.isNotEmpty() }?.let { primary ->
                Upstreams(
                    primary,
                    parseList(params["dns_fallback"])
                        .filter { it !in primary },
                )
            }
        }

    /**
     * The newline separator is the one decodeStored splits on.
     */
    fun encode(upstreams: Upstreams): String = upstreams.primary.joinToString(",") + "\n" + upstreams.fallback.joinToString(",")

    /**
     * Wraps each entry in double quotes and joins them with ", ", so [a, b] becomes "a", "b".
     */
    fun toTomlList(list: List<String>): String = list.joinToString(", ") { "\"$it\"" }

    private val IPV4_PORT = Regex("")

    private val IPV6_PORT = Regex("")

    /**
     * URLEncoder writes spaces as '+', so they are rewritten as %20. Commas are encoded as well,
     * and fromUri decodes them back before splitting.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
