/*
 * Delegates to V2RayServiceManager.stopVService with the fixed "failover" string.
 */
package com.dalrinia.vpn.handler

import android.content.Context

/** Останавливает V2Ray-сервис при failover. */
internal fun stopV2RayForFailover(context: Context) {
    V2RayServiceManager.stopVService(context, "failover")
}
