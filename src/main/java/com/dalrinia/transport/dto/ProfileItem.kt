package com.dalrinia.transport.dto

/** One stored server profile (one per guid in MMKV), serialised with Gson. */
data class ProfileItem(
    var configType: EConfigType,
    var subscriptionId: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var username: String? = null,
    var password: String? = null,
    var method: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var insecure: Boolean? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    var secretKey: String? = null,
    var preSharedKey: String? = null,
    var localAddress: String? = null,
    var reserved: String? = null,
    var mtu: Int? = null,
    var obfsPassword: String? = null,
    var portHopping: String? = null,
    var pinSHA256: String? = null,
    /** Servers offered over several protocols share a group; the priority orders the variants. */
    var protocolGroup: String? = null,
    var protocolPriority: Int = 0,
    var isProtocolVariant: Boolean = false,
) {
    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType = configType)
    }
}
