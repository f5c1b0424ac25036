/*
 * Passes a health result to the registered status listener, if any.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.handler.AutoFailoverManager.onConnectionStatusChanged

fun notifyConnectionStatus(isHealthy: Boolean) {
    onConnectionStatusChanged?.invoke(isHealthy)
}
