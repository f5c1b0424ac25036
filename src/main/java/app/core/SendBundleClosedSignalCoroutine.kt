/*
 * Reports a "bundle_closed" service channel signal through Asmo360AnalyticsApi with the service's
 * application context, passing the endpoint, start time, detail, extra and exit reason through
 * unchanged; any exception the call throws is caught and discarded.
 */
package app.core

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.service.TrustTunnelVpnService

private suspend fun sendBundleClosedSignalCoroutine(
    service: TrustTunnelVpnService,
    endpoint: String,
    startedAtMs: Long,
    detail: String,
    extra: String,
    channelExitReason: String,
) {
    // Failures are ignored.
    runCatching {
        val appContext = service.applicationContext
        Asmo360AnalyticsApi.sendServiceChannelSignal(
            appContext,
            "bundle_closed",
            endpoint,
            startedAtMs,
            detail,
            extra,
            channelExitReason,
        )
    }
}
