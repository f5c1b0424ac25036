package app.core

import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.fmt.TrustTunnelFmt
import com.dalrinia.vpn.handler.MmkvManager

/** Puts the bundled TrustTunnel server in place for the service channel. */
object TunnelBootstrap {
    /**
     * Stores the first reachable bundled endpoint as a managed subscription named [remarks] and
     * selects its server; false when no endpoint answers or its URI does not parse.
     */
    suspend fun start(remarks: String): Boolean {
        val uri = RestrictedAreaResolver.resolveEndpoint()?.toUri() ?: return false
        val config = TrustTunnelFmt.parse(uri) ?: return false
        val subId = BrowserLauncher.generateId()
        MmkvManager.encodeSubscription(subId, SubscriptionItem(remarks = remarks, url = uri, enabled = true, autoUpdate = false, managed = true))
        config.subscriptionId = subId
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", config))
        return true
    }
}
