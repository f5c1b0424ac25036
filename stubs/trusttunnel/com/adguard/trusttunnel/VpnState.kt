// Stand-in for the TrustTunnel VPN core (no artifact is served): the states a core client moves
// through, as the app reads them (TrustTunnelServiceManager: values, `entries`, `name`).
package com.adguard.trusttunnel

enum class VpnState { DISCONNECTED, CONNECTED, CONNECTING, RECOVERING, WAITING_RECOVERY, WAITING_FOR_NETWORK }
