package app.core;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.adguard.trusttunnel.VpnClient;
import com.dalrinia.vpn.service.TrustTunnelVpnService;

/**
 * Keeps the VPN service's underlying network and the client's view of it in step with system
 * network callbacks.
 */
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final TrustTunnelVpnService service;

    public UnderlyingNetworkCallback(TrustTunnelVpnService trustTunnelVpnService) {
        this.service = trustTunnelVpnService;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.service.activeNetwork = network;
        this.service.setUnderlyingNetworks(new Network[]{network});
        VpnClient vpnClient = this.service.vpnClient;
        if (vpnClient != null) {
            vpnClient.notifyNetworkChange(true);
        }
        TunnelWatchers tunnelWatchers = (TunnelWatchers) this.service.trafficLedgerLazy.getValue();
        String string = network.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        tunnelWatchers.getClass();
        String str = tunnelWatchers.lastReason;
        tunnelWatchers.lastReason = string;
        // The watch restarts only on a switch between two different networks while still waiting
        // for the first byte. The first network seen never triggers it. A new task starts only if
        // firstByteJob is not running.
        if (str != null && !str.equals(string) && tunnelWatchers.awaitingFirstByte) {
            Job coroutineJob = tunnelWatchers.extraJob;
            if (coroutineJob != null) {
                coroutineJob.cancel(null);
            }
            Job coroutineJob2 = tunnelWatchers.firstByteJob;
            if (coroutineJob2 == null || !coroutineJob2.isActive()) {
                tunnelWatchers.extraJob = BuildersKt.launch(tunnelWatchers.scope, null, null, new TunnelWatchTask(tunnelWatchers, null, 3), 3);
            }
        }
        Network network2 = this.service.boundNetwork;
        this.service.boundNetwork = network;
        // The probe restarts only when the bound network actually changes. The first network, or
        // the same one again, returns early. The old probe is cancelled so that only one runs.
        if (network2 == null || network2.equals(network)) {
            return;
        }
        TrustTunnelVpnService trustTunnelVpnService = this.service;
        Job coroutineJob3 = trustTunnelVpnService.probeJob;
        if (coroutineJob3 != null) {
            coroutineJob3.cancel(null);
        }
        CoroutineDispatcher coroutineDispatcher = Dispatchers.getDefault();
        trustTunnelVpnService.probeJob = BuildersKt.launch$default(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), null, null, new VpnSuspendTask(trustTunnelVpnService, network, null, 5), 3, null);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        Network[] networkArr = {network};
        this.service.setUnderlyingNetworks(networkArr);
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
        this.service.activeNetwork = network;
        // DNS is pushed again only if it was pushed before.
        if (this.service.dnsPushed) {
            this.service.pushSystemDns(linkProperties);
        }
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.service.activeNetwork = null;
        // Passing null clears the underlying networks. boundNetwork is kept, so the next
        // onAvailable compares against the last bound network.
        this.service.setUnderlyingNetworks(null);
        VpnClient vpnClient = this.service.vpnClient;
        if (vpnClient != null) {
            vpnClient.notifyNetworkChange(false);
        }
    }
}
