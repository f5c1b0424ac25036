package com.dalrinia.transport.dto

/** A full xray JSON config as imported by a CUSTOM profile; only what the import reads is modelled. */
data class V2rayConfig(
    var remarks: String? = null,
    val outbounds: List<OutboundBean>? = null,
) {
    data class OutboundBean(
        val tag: String = "proxy",
        val protocol: String? = null,
        val settings: OutSettingsBean? = null,
    ) {
        data class OutSettingsBean(
            val vnext: List<ServerBean>? = null,
            val servers: List<ServerBean>? = null,
            val peers: List<PeerBean>? = null,
        )

        data class ServerBean(val address: String? = null, val port: Int? = null)

        data class PeerBean(val endpoint: String? = null)

        fun getServerAddress(): String? = settings?.vnext?.firstOrNull()?.address
            ?: settings?.servers?.firstOrNull()?.address
            ?: settings?.peers?.firstOrNull()?.endpoint?.substringBeforeLast(":")

        fun getServerPort(): Int? = settings?.vnext?.firstOrNull()?.port
            ?: settings?.servers?.firstOrNull()?.port
            ?: settings?.peers?.firstOrNull()?.endpoint?.substringAfterLast(":")?.toIntOrNull()
    }

    /** The outbound tagged "proxy", else the first one. */
    fun getProxyOutbound(): OutboundBean? = outbounds?.firstOrNull { it.tag == "proxy" } ?: outbounds?.firstOrNull()
}
