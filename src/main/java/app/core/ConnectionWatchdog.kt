package app.core

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.EntryAddressPin
import com.dalrinia.vpn.handler.EntryNetMarks
import com.dalrinia.vpn.handler.EntryWalk
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.ReplacementChain
import com.dalrinia.vpn.handler.VpnEntriesStore
import com.dalrinia.vpn.handler.VpnLocationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Waits, up to a deadline, for the tunnel to carry its first usable
 * traffic. On timeout, hands off to [TunnelDeadLocationWatcher].
 */
internal class ConnectionWatchdog(
    private val monitor: TunnelWatchers,
    private val timeoutMs: Long,
    private val entryGroup: String,
    private val locationId: String?,
    private val connectionId: Long,
    private val protocolName: String?
) {
    /**
     * Deltas are measured from baselines captured here. A missing counter reading counts as 0, so
     * it never blocks progress.
     */
    suspend fun run(scope: CoroutineScope) {
        val counter = BypassPolicy.trafficCounter()
        val firstByteBytes = monitor.firstByteThreshold(counter)
        var baseline = counter.inboundBytes() ?: 0L
        var outboundBaseline = counter.outboundBytes() ?: 0L
        // The deadline is fixed before the initial check, so time spent in measureTraffic counts
        // against timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        var diagnostics: Map<String, Any?> = emptyMap()
        // An established tunnel must carry traffic.
        monitor.trafficCheckActive = true
        val trafficCheck = monitor.measureTraffic(counter)
        // Only a DROPPED outcome leaves trafficCheckActive set. A null result clears it too.
        if (trafficCheck?.outcome != CheckStatus.DROPPED) monitor.trafficCheckActive = false
        if (trafficCheck != null) {
            diagnostics = trafficCheck.toMap()
            when (trafficCheck.outcome) {
                CheckStatus.USABLE -> {
                    // Traffic already flowed - usable.
                    reportUsable(
                        monitor, entryGroup, locationId, connectionId,
                        counter, protocolName, baseline, outboundBaseline,
                        counter.inboundBytes() ?: baseline, diagnostics
                    )
                    return
                }
                CheckStatus.NO_TRAFFIC -> {
                    // Report as no_first_byte and hand the result to the
                    // traffic check.
                    val settledAt = counter.inboundBytes() ?: baseline
                    monitor.reportConnectResult(
                        "no_traffic", "no_first_byte",
                        entryGroup, locationId, connectionId,
                        counter.label, protocolName,
                        settledAt - baseline,
                        monitor.bytesSince(
                            counter, outboundBaseline
                        ),
                        diagnostics
                    )
                    monitor.runTrafficCheck(
                        trafficCheck, "traffic_check",
                    ) {
                        monitor.scope.launch { TunnelDeadLocationWatcher(monitor, counter, connectionId, locationId).run() }
                    }
                    return
                }
                // Diagnostics from this check are kept and attached to whatever the wait loop
                // later reports.
                CheckStatus.NO_RESPONSE -> {} // fall through to the deadline wait
                // Returns without any report, leaving trafficCheckActive set.
                CheckStatus.DROPPED -> return
            }
        }
        // Polls every 500 ms. It stops silently if the controller goes inactive, and by
        // cancellation if the scope ends.
        while (scope.isActive) {
            delay(500)
            if (!monitor.vpnController.isTunnelActive()) break
            // A null reading falls back to the baseline, so that poll sees a zero delta.
            val older = counter.inboundBytes() ?: baseline
            // Only the byte baselines restart here. The deadline stays unchanged.
            if (older < baseline) {
                // Counter reset = new tunnel generation; restart the window.
                baseline = older
                outboundBaseline = counter.outboundBytes() ?: 0L
            } else if (older - baseline >= firstByteBytes) {
                // The tunnel carried a meaningful amount of traffic -
                // usable.
                reportUsable(
                    monitor, entryGroup, locationId, connectionId,
                    counter, protocolName, baseline, outboundBaseline,
                    older, diagnostics
                )
                return
            } else if (System.currentTimeMillis() >= deadline) {
                // Timeout - the location did not carry traffic.
                monitor.reportConnectResult(
                    "no_traffic", "no_first_byte",
                    entryGroup, locationId, connectionId,
                    counter.label, protocolName,
                    older - baseline,
                    monitor.bytesSince(
                        counter, outboundBaseline
                    ),
                    diagnostics
                )
                // Cancelling first keeps at most one stall watcher. It runs in monitor.scope, so
                // it outlives this watchdog.
                monitor.stallJob?.cancel()
                monitor.stallJob = monitor.scope.launch {
                    TunnelDeadLocationWatcher(
                        monitor, counter, connectionId, locationId
                    ).run()
                }
                return
            }
        }
    }

    companion object {
        /** Reports the tunnel usable and resets the failure state. */
        private fun reportUsable(
            monitor: TunnelWatchers,
            entryGroup: String,
            locationId: String?,
            connectionId: Long,
            counter: InboundCounter,
            protocolName: String?,
            baseline: Long,
            outboundBaseline: Long,
            inbound: Long,
            diagnostics: Map<String, Any?>
        ) {
            monitor.reportConnectResult(
                "usable", null,
                entryGroup, locationId, connectionId,
                counter.label, protocolName,
                inbound - baseline,
                monitor.bytesSince(
                    counter, outboundBaseline
                ),
                diagnostics
            )
            // Proven usable - reset the replacement chain.
            ReplacementChain.resetOnUsable()
            // A saved selection whose group differs from the entry in use
            // was switched away from a dead location: report and clear it.
            try {
                val addr = monitor.fromHost
                // The entry lookup only happens when fromHost is set.
                val entry = addr?.let { VpnEntriesStore.INSTANCE.current()?.entryFor(it) }
                if (addr != null && entry != null) {
                    val entryGroup2 = VpnLocationStore.savedSelectedGroup()
                    // Entries with a blank group never trigger a switch report. Groups compare
                    // case-insensitively.
                    if (entryGroup2 != null &&
                        !entry.group.isNullOrBlank() &&
                        !entry.group.equals(entryGroup2, ignoreCase = true)
                    ) {
                        Asmo360AnalyticsApi.reportCritical(
                            "location_switch",
                            entryGroup2, addr,
                            state = "entries_failed",
                            result = "auto_switch",
                            extra = mapOf(
                                "entryId" to entry.id,
                                "group" to entry.group
                            )
                        )
                        VpnLocationStore.clearSelectionForDeadLocation()
                    }
                }
            } catch (e: Exception) {
                // A failure here is logged and swallowed, so the remaining resets below still run.
                LogHelper.warn(e, "auto switch event failed: ", "TunnelWatchers")
            }
            // The series ends with a usable tunnel - the next
            // failure must walk again, and its events start a
            // fresh series.
            EntryWalk.reset("usable")
            ConnectSeries.end(monitor.context, "connected")
            // Writes only when the switch count is non-zero, and clears its window timestamp with
            // it.
            if (MmkvManager.decodeSettingsLong(
                    "vpn_dead_location_switches", 0L) != 0L
            ) {
                MmkvManager.encodeSettings(
                    "vpn_dead_location_switches", 0L)
                MmkvManager.removeSettings(
                    "vpn_dead_location_window_at")
            }
            // A tunnel that came up has recovered - reset its liveness
            // rebuilds.
            monitor.resetLivenessRebuilds()
            // This location recovered - its network-presence marks are
            // stale by now.
            EntryNetMarks.clear(monitor.context, locationId)
            monitor.setVerdict("usable")
            monitor.vpnController.service.let {
                // A series that reached usable resets the retry counters.
                it.reconnectAttempts = 0
                it.quickRetries = 0
                // A direct address that is still the pinned one is cleared.
                val exiled = it.directAddress
                // Cleared only when not restarting and both host (ignoring case) and index match
                // the current pin.
                if (exiled != null) {
                    val pinned = EntryAddressPin.current()
                    if (pinned != null &&
                        !it.restarting &&
                        pinned.host.equals(exiled, ignoreCase = true) &&
                        pinned.index == it.directIndex
                    ) {
                        it.clearDirectReturn()
                    }
                }
            }
        }
    }
}
