package app.core

import com.dalrinia.vpn.handler.EntryGood
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the node probe task on the IO dispatcher and returns its result.
 */
private suspend fun pollSubscription(
    resolvedHost: ProxyNode,
    authToken: String,
    uuid: String,
    oldProfileCount: Long,
    oldTotalProfileCount: Long,
    pendingEntries: CopyOnWriteArrayList<java.net.Socket>
) = withContext(Dispatchers.IO) {
    NodeProbeTask(resolvedHost, authToken, uuid, oldProfileCount, oldTotalProfileCount, pendingEntries).invoke() as ProbeReading
}

/**
 * While the VPN stays connected (for at most 2 minutes), samples the traffic
 * counter every 2 seconds. Once it has grown by 64 KB and at least 20 seconds
 * have passed since the start, the entry is confirmed as good on the backend.
 */
private suspend fun watchTunnel(config: TunnelWatchers, configId: String?, scope: CoroutineScope) {
    val tp = BypassPolicy.trafficCounter()
    val startTime = System.currentTimeMillis()
    // With no reading at start, the baseline is 0, so the whole first reading counts as growth.
    var baseline = tp.inboundBytes() ?: 0L
    val maxDuration = 120_000L  // 2 minutes max
    val minConnectedTime = 20_000L  // must have run at least 20s before confirming

    if (!scope.isActive) return
    delay(2_000)

    while (config.vpnController.isTunnelActive()) {
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed >= maxDuration) break
        // A null sample skips the check but still waits for the next interval.
        val tx = tp.inboundBytes()
        if (tx != null) {
            // A drop in the counter moves the baseline down to the new value, so growth is counted
            // from there instead of going negative.
            if (tx < baseline) {
                // Counter went backwards — reset baseline
                baseline = tx
            } else {
                val growthBytes = tx - baseline
                // Both conditions must hold in the same sample. For example, 64 KB reached at 8 s
                // is confirmed only at the first sample at or after 20 s, still measured against
                // the baseline.
                if (growthBytes >= 65_536L && elapsed >= minConnectedTime) {
                    EntryGood.confirm(config.context, configId)
                    break  // confirmed, stop watching
                }
            }
        }
        if (!scope.isActive) break
        delay(2_000)
    }
}

/** TunnelWatchers' endpoint job: confirms the entry [serverHost] as good once the tunnel carried traffic. */
internal class SubscriptionPoller(private val watchers: TunnelWatchers, private val serverHost: String?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = watchTunnel(watchers, serverHost, scope)
}
