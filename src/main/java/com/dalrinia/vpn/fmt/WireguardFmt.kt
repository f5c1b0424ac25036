package com.dalrinia.vpn.fmt

import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import java.net.URI

/** `wireguard://privateKey@host:port?publickey=..#name`, and the `.conf` file form. */
object WireguardFmt : FmtBase() {
    fun parse(str: String): ProfileItem? = parseUri(EConfigType.WIREGUARD, str)?.apply {
        publicKey = getQueryParam(URI(str.trim()))["publickey"] ?: publicKey
    }

    fun parseWireguardConfFile(str: String): ProfileItem? {
        val keys = str.lines().map { it.trim() }.filter { '=' in it && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=').trim() }
        val endpoint = keys["endpoint"] ?: return null
        return ProfileItem.create(EConfigType.WIREGUARD).apply {
            server = endpoint.substringBeforeLast(':').trim('[', ']')
            serverPort = endpoint.substringAfterLast(':')
            remarks = endpoint
            password = keys["privatekey"]
            publicKey = keys["publickey"]
        }
    }

    fun toUri(config: ProfileItem): String = toUri(config.password, config, listOf("publickey" to config.publicKey))
}
