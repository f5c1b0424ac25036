// Stand-in for the TrustTunnel VPN core (no artifact is served): the core's Android VpnService.
// `Companion.a(file, notifier)` starts a core client (VpnClient) on the TOML config in [file];
// `VpnService.a(service)` stops that client and the service. No tunnel is opened.
package com.adguard.trusttunnel

import java.io.File

open class VpnService : android.net.VpnService() {
    companion object {
        @Volatile private var client: VpnClient? = null

        fun a(file: File, notifier: AppNotifier) {
            val text = try { file.readText() } catch (e: Exception) { notifier.onError("config not readable: ${file.name}"); return }
            val next = VpnClient(text, notifier)
            synchronized(this) { client?.close(); client = next }
            next.start()
        }

        @JvmStatic fun a(service: VpnService) {
            synchronized(this) { client?.close(); client = null }
            service.stopSelf()
        }
    }
}
