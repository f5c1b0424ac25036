package com.dalrinia.transport.dto

/** Server protocol of a [ProfileItem]; [protocolScheme] is the URI prefix its share links start with. */
enum class EConfigType(val value: Int, val protocolScheme: String) {
    VMESS(1, "vmess://"),
    CUSTOM(2, ""),
    SHADOWSOCKS(3, "ss://"),
    SOCKS(4, "socks://"),
    VLESS(5, "vless://"),
    TROJAN(6, "trojan://"),
    WIREGUARD(7, "wireguard://"),
    HYSTERIA2(9, "hysteria2://"),
    HTTP(10, "http://"),
    TRUSTTUNNEL(11, "trusttunnel://");
}

/** Protocol id the backend uses for this config type. */
fun EConfigType.toBackendProtocol(): String = when (this) {
    EConfigType.SOCKS -> "socks5"
    EConfigType.HYSTERIA2 -> "hysteria2"
    else -> name.lowercase()
}
