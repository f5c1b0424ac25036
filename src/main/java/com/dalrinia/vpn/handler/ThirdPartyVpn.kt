package com.dalrinia.vpn.handler

import android.content.Context

/**
 * Inert stub: every check reports false and [start]/[stop] do nothing.
 */
object ThirdPartyVpn {
    val isRunning: Boolean
        get() = false

    fun inUse(): Boolean = false

    fun start(context: Context) { /* stub */ }

    fun stop(context: Context, reason: String, delayMs: Long = 0) { /* stub */ }
}
