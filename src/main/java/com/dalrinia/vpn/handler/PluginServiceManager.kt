package com.dalrinia.vpn.handler

import android.content.Context
import com.dalrinia.transport.dto.ProfileItem

/** Protocols that need an outside client plugin (Hysteria2). */
object PluginServiceManager {
    /**
     * Delay in ms of a Hysteria2 profile through its plugin. This build bundles no Hysteria2
     * client (QUIC over UDP, which a TCP connect cannot measure), so every profile reports -1.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun realPingHy2(context: Context, item: ProfileItem): Long = -1L
}
