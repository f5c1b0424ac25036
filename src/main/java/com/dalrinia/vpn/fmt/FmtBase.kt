package com.dalrinia.vpn.fmt

import app.core.Utils
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** Shared helpers of the share-link formats: `scheme://userinfo@host:port?query#remarks`. */
open class FmtBase {
    companion object {
        /** One query pair as `key=value`, the value URL-encoded. */
        @JvmStatic fun formatPair(pair: Pair<*, *>): String =
            "${pair.first}=${URLEncoder.encode(pair.second?.toString() ?: "", "UTF-8").replace("+", "%20")}"

        fun decode(s: String?): String = URLDecoder.decode(s ?: "", "UTF-8")

        fun getQueryParam(uri: URI): Map<String, String> =
            (uri.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

        /** The common fields of a link; the userinfo goes to [ProfileItem.password]. */
        fun parseUri(type: EConfigType, str: String): ProfileItem? {
            val uri = URI(Utils.fixIllegalUrl(str.trim()))
            val host = uri.host ?: return null
            val q = getQueryParam(uri)
            val port = if (uri.port == -1) 443 else uri.port
            return ProfileItem.create(type).apply {
                remarks = decode(uri.rawFragment).ifEmpty { "$host:$port" }
                server = host.trim('[', ']')
                serverPort = port.toString()
                password = decode(uri.rawUserInfo)
                sni = q["sni"]
                security = q["security"]
                network = q["type"]
                headerType = q["headerType"]
                this.host = q["host"]
                flow = q["flow"]
                publicKey = q["pbk"]
                insecure = q["insecure"] == "1" || q["allowInsecure"] == "1"
            }
        }

        /** The body after the scheme: `userinfo@host:port?query#remarks`, no empty pair. */
        fun toUri(userInfo: String?, config: ProfileItem, pairs: List<Pair<String, String?>>): String {
            val query = pairs.filter { !it.second.isNullOrEmpty() }.joinToString("&") { formatPair(it) }
            val user = userInfo?.let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") + "@" } ?: ""
            val host = config.server.orEmpty().let { if (':' in it) "[$it]" else it }
            return user + host + ":" + config.serverPort + (if (query.isEmpty()) "" else "?$query") +
                "#" + URLEncoder.encode(config.remarks, "UTF-8").replace("+", "%20")
        }

        fun commonPairs(config: ProfileItem): List<Pair<String, String?>> = listOf(
            "security" to config.security, "sni" to config.sni, "type" to config.network,
            "headerType" to config.headerType, "host" to config.host, "flow" to config.flow,
            "pbk" to config.publicKey, "insecure" to if (config.insecure == true) "1" else null,
        )
    }
}
