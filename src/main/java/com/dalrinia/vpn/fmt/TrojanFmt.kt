package com.dalrinia.vpn.fmt

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem

/** `trojan://` links: the userinfo is the credential, the query the transport fields. */
object TrojanFmt : FmtBase() {
    fun parse(str: String): ProfileItem? = parseUri(EConfigType.TROJAN, str)

    fun toUri(config: ProfileItem): String = toUri(config.password, config, commonPairs(config))
}
