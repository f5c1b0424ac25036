package com.dalrinia.vpn.fmt

import android.util.Base64
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import com.google.gson.Gson
import com.google.gson.JsonObject

/** `vmess://` + base64 of the JSON link (add, port, id, net, type, host, tls, sni, ps). */
object VmessFmt : FmtBase() {
    fun parse(str: String): ProfileItem? {
        val body = String(Base64.decode(str.substringAfter("://").trim(), Base64.DEFAULT))
        val j = Gson().fromJson(body, JsonObject::class.java) ?: return null
        fun s(k: String) = j.get(k)?.takeIf { !it.isJsonNull }?.asString
        val server = s("add") ?: return null
        return ProfileItem.create(EConfigType.VMESS).apply {
            remarks = s("ps") ?: server
            this.server = server
            serverPort = s("port")
            password = s("id")
            network = s("net")
            headerType = s("type")
            host = s("host")
            security = s("tls")
            sni = s("sni")
        }
    }

    fun toUri(config: ProfileItem): String {
        val j = JsonObject().apply {
            addProperty("v", "2"); addProperty("ps", config.remarks); addProperty("add", config.server)
            addProperty("port", config.serverPort); addProperty("id", config.password)
            addProperty("net", config.network); addProperty("type", config.headerType)
            addProperty("host", config.host); addProperty("tls", config.security); addProperty("sni", config.sni)
        }
        return Base64.encodeToString(Gson().toJson(j).toByteArray(), Base64.NO_WRAP)
    }
}
