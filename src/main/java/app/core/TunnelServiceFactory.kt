/*
 * Builds one collaborator for a TrustTunnelVpnService per call, chosen by kind. Kinds 0 and 1 wrap
 * the application context, kind 2 returns the connectivity system service, and every other kind
 * builds a network callback on the service.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import com.dalrinia.vpn.service.TrustTunnelVpnService

internal class TunnelServiceFactory(
    private val kind: Int,
    private val service: TrustTunnelVpnService,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                return ConnectAttemptTracker(this.service.applicationContext)
            }
            1 -> {
                val controller = TunnelController(service)
                // The controller wraps the service itself, while the watchers get the application
                // context plus that controller.
                return TunnelWatchers(this.service.applicationContext, controller)
            }
            2 -> {
                return this.service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            else -> {
                return UnderlyingNetworkCallback(this.service)
            }
        }
    }
}
