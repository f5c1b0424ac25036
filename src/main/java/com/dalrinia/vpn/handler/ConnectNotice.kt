package com.dalrinia.vpn.handler

import android.content.Context

/** Reports that a notice blocking the connect (other VPN, no internet, no connection) was shown. */
object ConnectNotice {
    private const val MIN_GAP_MS = 60_000L
    private val lastAt = HashMap<String, Long>()

    fun otherVpnShown(context: Context) = shown(context, "other_vpn")

    fun noInternetShown(context: Context) = shown(context, "no_internet")

    fun noConnectionShown(context: Context) = shown(context, "no_connection")

    /** One report per notice kind a minute, so a repeated tap does not flood telemetry. */
    private fun shown(context: Context, kind: String) {
        val now = System.currentTimeMillis()
        synchronized(lastAt) {
            if (now - (lastAt[kind] ?: 0L) < MIN_GAP_MS) return
            lastAt[kind] = now
        }
        Asmo360AnalyticsApi.reportInteractionWithNet(context.applicationContext, Asmo360AnalyticsApi.ClientEvent.CONNECT_NOTICE_SHOWN, detail = kind)
    }
}
