package com.dalrinia.vpn.fmt

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem

/** `hysteria2://` links: the userinfo is the credential, the query the transport fields. */
object Hysteria2Fmt : FmtBase() {
    fun parse(str: String): ProfileItem? = parseUri(EConfigType.HYSTERIA2, str)

    fun toUri(config: ProfileItem): String = toUri(config.password, config, commonPairs(config))
}
