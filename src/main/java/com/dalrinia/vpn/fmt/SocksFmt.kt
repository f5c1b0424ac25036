package com.dalrinia.vpn.fmt

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem

/** `socks://` links: the userinfo is the credential, the query the transport fields. */
object SocksFmt : FmtBase() {
    fun parse(str: String): ProfileItem? = parseUri(EConfigType.SOCKS, str)

    fun toUri(config: ProfileItem): String = toUri(config.password, config, commonPairs(config))
}
