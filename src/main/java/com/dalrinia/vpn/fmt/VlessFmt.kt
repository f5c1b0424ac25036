package com.dalrinia.vpn.fmt

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem

/** `vless://` links: the userinfo is the credential, the query the transport fields. */
object VlessFmt : FmtBase() {
    fun parse(str: String): ProfileItem? = parseUri(EConfigType.VLESS, str)

    fun toUri(config: ProfileItem): String = toUri(config.password, config, commonPairs(config))
}
