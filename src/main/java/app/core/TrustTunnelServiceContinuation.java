/*
 * Suspension frame for the tunnel service's return-to-direct routine, keeping its iterator,
 * network, entry, route snapshot, index and resume label so they survive each suspension.
 */
package app.core;

import android.net.Network;

import com.dalrinia.vpn.handler.VpnEntriesBlock;
import com.dalrinia.vpn.service.TrustTunnelVpnService;

import java.util.Iterator;

public final class TrustTunnelServiceContinuation extends Continuation3 {
    public Iterator iterator;
    public Network network;
    public int label;
    public final TrustTunnelVpnService service;
    public Object result;
    public VpnEntriesBlock.Entry entry;
    public RouteSnapshot state;
    public int index;

    public TrustTunnelServiceContinuation(TrustTunnelVpnService trustTunnelVpnService, Continuation3 ta) {
        super(ta);
        this.service = trustTunnelVpnService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flags this frame as resumed before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        // Re-enters tryReturnToDirect with this frame and a null second argument, so it resumes at
        // the stored label.
        return TrustTunnelVpnService.tryReturnToDirect(this.service, null, this);
    }
}
