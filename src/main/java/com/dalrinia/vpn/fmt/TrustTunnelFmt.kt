package com.dalrinia.vpn.fmt

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import java.net.URI
import java.net.URLEncoder

/**
 * `trusttunnel://user:pass@host:port?protocol=http2&has_ipv6=false&anti_dpi=true&sni=..&insecure=1#name`.
 * protocol goes to `network`, has_ipv6 to `flow` ("ipv6"), anti_dpi to `headerType` ("anti_dpi"), the
 * fields TrustTunnelServiceManager writes into the core's config.
 */
object TrustTunnelFmt : FmtBase() {
    fun parse(str: String): ProfileItem? {
        val uri = URI(str.trim())
        val host = uri.host ?: return null
        val q = getQueryParam(uri)
        val user = uri.rawUserInfo ?: return null
        return ProfileItem.create(EConfigType.TRUSTTUNNEL).apply {
            remarks = decode(uri.rawFragment).ifEmpty { host }
            server = host.trim('[', ']')
            serverPort = (if (uri.port > 0) uri.port else 443).toString()
            username = decode(user.substringBefore(':'))
            password = decode(user.substringAfter(':', ""))
            sni = q["sni"]
            network = q["protocol"] ?: "http2"
            flow = if (q["has_ipv6"] == "true") "ipv6" else null
            headerType = if (q["anti_dpi"] == "true") "anti_dpi" else null
            insecure = q["insecure"] == "1" || q["insecure"] == "true"
        }
    }

    fun toUri(config: ProfileItem): String {
        val enc = { s: String? -> URLEncoder.encode(s ?: "", "UTF-8").replace("+", "%20") }
        return toUri(null, config, listOf(
            "protocol" to (config.network ?: "http2"), "has_ipv6" to (config.flow == "ipv6").toString(),
            "anti_dpi" to (config.headerType == "anti_dpi").toString(), "sni" to config.sni,
            "insecure" to if (config.insecure == true) "1" else null,
        )).let { "${enc(config.username)}:${enc(config.password)}@$it" }
    }
}
