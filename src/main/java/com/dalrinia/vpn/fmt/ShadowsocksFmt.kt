package com.dalrinia.vpn.fmt

import android.util.Base64
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem

/** `ss://` + base64("method:password")@host:port#name; the method goes to `security`. */
object ShadowsocksFmt : FmtBase() {
    fun parse(str: String): ProfileItem? {
        val config = parseUri(EConfigType.SHADOWSOCKS, str) ?: return null
        val info = config.password.orEmpty()
        val plain = if (':' in info) info else String(Base64.decode(info, Base64.URL_SAFE or Base64.NO_PADDING))
        config.security = plain.substringBefore(':')
        config.password = plain.substringAfter(':', "")
        return config
    }

    fun toUri(config: ProfileItem): String {
        val info = Base64.encodeToString("${config.security}:${config.password}".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return toUri(null, config, emptyList()).let { "$info@$it" }
    }
}
