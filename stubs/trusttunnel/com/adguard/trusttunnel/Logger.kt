// Stand-in for the TrustTunnel VPN core (no artifact is served): the core's logger, written to
// android.util.Log under the tag "TrustTunnel". `Logger.a()` hands out the one instance.
package com.adguard.trusttunnel

import android.util.Log

object Logger {
    @JvmStatic fun a(): Logger = this
    fun info(message: String) { Log.i("TrustTunnel", message) }
    fun error(message: String, e: Throwable? = null) { Log.e("TrustTunnel", message, e) }
}
