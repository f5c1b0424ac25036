package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.util.Log
import com.dalrinia.vpn.handler.CoreEndpointLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Silent-stall watcher: the tunnel is up but the core may have silently
 * stopped forwarding.
 *
 *  - signal 1: inbound traffic (RX) advanced by at least the threshold since
 *    the last tick
 *  - signal 2: a download probe through the local proxy still answers. It
 *    runs right away when outbound traffic (TX) moved, otherwise at most
 *    once every 5 minutes.
 *
 * After 3 consecutive failed probe rounds a stalled probe is reported as
 * "probe_stall"; any other failure is handed to the traffic triage of
 * [TunnelWatchers].
 */
internal class TunnelLivenessWatcher(private val w: TunnelWatchers) {
    /**
     * Loops every 30 s and returns when the tunnel is no longer active, after a probe stall is
     * handed off, or when traffic triage reports an outcome other than REPAIRED.
     */
    suspend fun run(scope: CoroutineScope) {
        val stats = BypassPolicy.trafficCounter()
        var prevRx: Long? = stats.inboundBytes()
        var prevTx: Long? = stats.outboundBytes()
        // Starting at 0 means the first idle tick is never throttled, because now minus 0 is far
        // beyond 5 minutes.
        var lastProbeRun = 0L            // throttle signal-2 calls
        var consecutiveBlockedProbes = 0 // reset on recovery

        while (scope.isActive) {
            // Waiting first means the first comparison is against the counters read at start
            // rather than a zero delta.
            delay(30_000)
            if (!w.vpnController.isTunnelActive()) return

            // Skip the check while the screen is off or the device is in Doze.
            try {
                val pm = w.context.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isInteractive) continue
                if (pm.isDeviceIdleMode) continue
            } catch (_: Exception) {
                // PowerManager unavailable — continue as if awake
            }

            // Skip when no non-VPN network offers internet access.
            val hasUnderlyingInternet: Boolean = try {
                val cm = w.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                var found = false
                for (n in cm.allNetworks) {
                    val nc = cm.getNetworkCapabilities(n) ?: continue
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                    found = true
                    break
                }
                found
            } catch (_: Exception) { true } // assume OK on error
            if (!hasUnderlyingInternet) continue

            // Signal 1 — inbound traffic (download direction) since the last tick.
            val rx = stats.inboundBytes()
            val tx = stats.outboundBytes()
            // A null counter read gives a null delta, which never counts as inbound traffic; prev
            // takes the null too, so the next tick's delta is also null.
            val rxDelta = if (rx != null && prevRx != null) rx - prevRx!! else null
            val txDelta = if (tx != null && prevTx != null) tx - prevTx!! else null
            prevRx = rx
            prevTx = tx

            val signal1Alive = rxDelta != null && rxDelta >= w.firstByteThreshold(stats)

            if (signal1Alive) {
                consecutiveBlockedProbes = 0
                w.resetLivenessRebuilds()
                continue
            }

            // Signal 2 — probe immediately when outbound traffic moved without
            // an answer, otherwise at most once every 5 minutes.
            val outboundActive = txDelta != null && txDelta >= 2048L
            val now = System.currentTimeMillis()
            // With 30 s ticks and no outbound traffic, a probe runs on roughly every tenth
            // eligible tick.
            if (!outboundActive && now - lastProbeRun < 5 * 60_000L) continue

            // Probe through the endpoint the core last selected.
            val liveProbeEndpoint = CoreEndpointLog.lastSelected()?.addr

            val probeProxy = ProxyProbe.parseProxy(w.vpnController.service.configToml, liveProbeEndpoint)
            // Skipping here leaves lastProbeRun untouched, so the next tick retries without
            // waiting out the throttle.
            if (probeProxy == null) continue
            lastProbeRun = now

            val probe = ProxyProbe.probeWithTimeout(
                probeProxy,
                "app.backend.example",
                "/api/speedtest/down?bytes=65536",
                expectedBytes = 65_536L,
                timeoutMs = 8_000L,
            )
            when (probe.verdict) {
                ProbeVerdict.ALIVE, ProbeVerdict.ANSWERED -> {
                    consecutiveBlockedProbes = 0
                    w.resetLivenessRebuilds()
                }
                ProbeVerdict.STALLED, ProbeVerdict.INCONCLUSIVE -> {
                    consecutiveBlockedProbes++
                    Log.w("TunnelWatchers", "liveness: probe via node ${probe.verdict} got=${probe.received} (${consecutiveBlockedProbes}/3)")
                    // Only STALLED and INCONCLUSIVE rounds count; ALIVE or inbound traffic resets
                    // the count, and SKIPPED leaves it unchanged.
                    if (consecutiveBlockedProbes >= 3) {
                        if (probe.verdict == ProbeVerdict.STALLED) {
                            w.handleLivenessStall("probe_stall", probe.received)
                            return
                        }
                        // Any other failure goes through the traffic triage.
                        val triaged = w.measureTraffic(stats)
                        // true means a recovery path has taken over, so this watcher exits; only
                        // REPAIRED keeps it watching.
                        val recovered = when (triaged?.outcome) {
                            null -> {
                                w.handleLivenessStall("probe_silent", probe.received)
                                true
                            }
                            CheckStatus.USABLE -> {
                                w.resetLivenessRebuilds()
                                false
                            }
                            CheckStatus.NO_TRAFFIC -> {
                                w.runTrafficCheck(triaged, "health_check") {
                                    w.vpnController.service.restartCore("health_check", forceReresolve = false)
                                }
                                true
                            }
                            CheckStatus.DROPPED -> true
                            CheckStatus.NO_RESPONSE -> {
                                w.handleLivenessStall("probe_silent", probe.received)
                                true
                            }
                        }
                        if (recovered) return
                        // After a repair, another three failed rounds are needed before triage
                        // runs again.
                        consecutiveBlockedProbes = 0
                    }
                }
                ProbeVerdict.SKIPPED, ProbeVerdict.SILENT -> {
                    // not counted as a failed probe round
                }
            }
        }
    }
}
