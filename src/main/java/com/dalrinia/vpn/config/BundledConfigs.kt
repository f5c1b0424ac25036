package com.dalrinia.vpn.config

import com.dalrinia.transport.dto.EConfigType
import java.net.URI

/**
 * The TrustTunnel nodes compiled into the app (the "k3" bundle) and the checks around them.
 * This tree ships no bundled node list or credentials: [ENDPOINTS] is empty and the credentials
 * are blank, so no URI counts as bundled and bundled fallbacks stay off.
 */
object BundledConfigs {
    data class Endpoint(val domain: String, val port: Int, val protocol: String) {
        /** The `trusttunnel://` URI of this endpoint with the bundled credentials. */
        fun toUri(): String = "trusttunnel://${decodeUsername()}:${decodePassword()}@$domain:$port?protocol=$protocol"
    }

    /** Bootstrap endpoints compiled in; remote config and /vpn/endpoints add more at run time. */
    @JvmField val ENDPOINTS: List<Endpoint> = emptyList()

    private const val TIER = "k3"
    private val PROTOCOLS = setOf("http2", "http3", "quic", "trusttunnel")
    private val HOST = Regex("^(?:[a-z0-9-]{1,63}\\.)+[a-z0-9-]{2,63}$")

    @JvmStatic fun decodeUsername(): String = ""

    @JvmStatic fun decodePassword(): String = ""

    /** True when [url] is a TrustTunnel URI for a bundled node with the bundled user; null is false. */
    fun isBundledUri(url: String?): Boolean {
        if (url == null || !url.startsWith(EConfigType.TRUSTTUNNEL.protocolScheme)) return false
        val uri = try { URI(url) } catch (e: Exception) { return false }
        val user = decodeUsername()
        return user.isNotEmpty() && uri.userInfo?.substringBefore(':') == user &&
            ENDPOINTS.any { it.domain.equals(uri.host, ignoreCase = true) }
    }

    /** Credential tier of a bundled URL, or null for a personal one. */
    fun bundleCredTier(url: String?): String? = if (isBundledUri(url)) TIER else null

    /** Endpoints from remote config must be a plain host name, a valid port and a known protocol. */
    fun isValidRemoteEndpoint(domain: String, port: Int, protocol: String): Boolean =
        HOST.matches(domain.lowercase()) && port in 1..65535 && protocol.lowercase() in PROTOCOLS
}
