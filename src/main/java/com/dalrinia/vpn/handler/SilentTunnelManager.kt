package com.dalrinia.vpn.handler

import android.content.Context

/**
 * The background tunnel on the bundled service account, brought up without UI while the user has
 * no personal config (bootstrap and API access). A personal config ends it.
 */
object SilentTunnelManager {
    /** The selected config is the service account's and its tunnel runs. */
    fun isActive(): Boolean = MmkvManager.isSelectedConfigServiceAccount() && TrustTunnelServiceManager.isRunning()

    /** Stops the service-account tunnel, if it runs, and waits for the stop. */
    suspend fun stop(context: Context) {
        if (isActive()) TrustTunnelServiceManager.stopServiceAndWait(context, 3000L, "personal_config_received")
    }
}
