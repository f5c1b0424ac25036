/*
 * Wraps a TrustTunnelVpnService to stop its tunnel with a log entry and to report whether it is
 * running and neither shutting down nor restarting.
 */
package app.core;

import com.dalrinia.vpn.service.TrustTunnelVpnService;

public final class TunnelController {
    public final TrustTunnelVpnService service;

    public TunnelController(TrustTunnelVpnService trustTunnelVpnService) {
        this.service = trustTunnelVpnService;
    }

    public final void stopTunnel(String str) {
        LogHelper2.log("stopTunnelHonestly(", str, ")", "TrustTunnelVpnService");
        this.service.stopTrustTunnel(str, true);
    }

    public final boolean isTunnelActive() {
        return this.service.running && !this.service.shuttingDown && !this.service.restarting;
    }
}
