// Stand-in for the TrustTunnel VPN core (no artifact is served): the callback the app hands to the
// core; every state change and every error of a client is reported here.
package com.adguard.trusttunnel

interface AppNotifier {
    fun onStateChanged(state: VpnState)
    fun onError(message: String)
}
