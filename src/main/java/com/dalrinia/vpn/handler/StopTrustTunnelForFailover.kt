/*
 * Delegates to TrustTunnelServiceManager.stopService, always passing the fixed string "failover"
 * with the context.
 */
package com.dalrinia.vpn.handler

import android.content.Context

/** Останавливает TrustTunnel-сервис при failover. */
internal fun stopTrustTunnelForFailover(context: Context) {
    TrustTunnelServiceManager.stopService(context, "failover")
}
