/*
 * Supervises a VPN tunnel after it connects. startWatchers resets the shared state and writes a
 * verdict to settings. Unless the tunnel is already usable, it launches a first-byte watchdog, a
 * liveness watcher and a subscription poller on one IO scope. Those workers call back into
 * measureTraffic, runTrafficCheck, handleLivenessStall and handleDeadLocation, which rebuild the
 * tunnel, move to the next entry, switch location or stop it, and report each choice to analytics.
 * The rebuild and location-switch counters live in MMKV settings rather than fields, so they
 * outlive this object.
 */
package app.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.AssignmentRefresher
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.CoreEndpointLog
import com.dalrinia.vpn.handler.DeadLocationPrefs
import com.dalrinia.vpn.handler.EntryNetMarks
import com.dalrinia.vpn.handler.EntryWalk
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.ReplacementChain
import com.dalrinia.vpn.handler.ThirdPartyVpn
import com.dalrinia.vpn.handler.TunnelLifeTelemetry
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.handler.VpnEntriesStore
import com.dalrinia.vpn.handler.VpnLocationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private const val TAG = "TunnelWatchers"

class TunnelWatchers(
    val context: Context,
    val vpnController: TunnelController,
) {
    /**
     * SupervisorJob keeps one failing watcher from cancelling its siblings; all watchers run on
     * the IO dispatcher.
     */
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmField var firstByteJob: Job? = null

    var trafficJob: Job? = null

    var stallJob: Job? = null
    var endpointJob: Job? = null

    /**
     * Volatile because the IO watchers read it while startWatchers writes it. measureTraffic
     * returns null once it is false, and TrafficCheckPass reads it through the before lambda.
     */
    @JvmField @Volatile var awaitingFirstByte: Boolean = false

    /**
     * Limits postVerdict to one main-thread post per startWatchers call; startWatchers resets it.
     */
    @Volatile var notified: Boolean = false
    @Volatile var trafficCheckActive: Boolean = false
    @JvmField var lastReason: String? = null

    /**
     * Server host of the current start, attached to entry failure marks and failover reports.
     */
    var fromHost: String? = null
    @JvmField var extraJob: Job? = null

    fun startWatchers(
        startMark: Long,
        trigger: String,
        serverHost: String?,
        alreadyUsable: Boolean,
        why: String?,
    ) {
        // Stops the previous connection's watchers first, so they cannot act on the new tunnel or
        // overwrite the new verdict.
        cancelJobs()
        notified = false
        fromHost = serverHost
        trafficCheckActive = false
        awaitingFirstByte = !alreadyUsable
        // A tunnel that is already usable needs no watchers: the verdict is "none" and the
        // main-thread post happens at once.
        if (alreadyUsable) {

            setVerdict("none")
            postVerdict()
            return
        }
        // "pending" does not post; a later "usable" or "alive" verdict does, through setVerdict.
        setVerdict("pending")

        firstByteJob = scope.launch {
            // The timeout is converted from seconds to milliseconds, e.g. 15 s becomes 15000 ms.
            ConnectionWatchdog(
                this@TunnelWatchers,
                ClientPolicy.INSTANCE.firstByteTimeoutSec * 1000L,
                trigger,
                serverHost,
                startMark,
                why,
            ).run(this)
        }

        stallJob = scope.launch { TunnelLivenessWatcher(this@TunnelWatchers).run(this) }

        endpointJob = scope.launch(block = SubscriptionPoller(this, serverHost))
    }

    fun cancelJobs() {
        firstByteJob?.cancel()
        firstByteJob = null
        trafficJob?.cancel()
        trafficJob = null
        stallJob?.cancel()
        stallJob = null
        endpointJob?.cancel()
        endpointJob = null
        extraJob?.cancel()
        extraJob = null
    }

    /**
     * Posts to the main looper, so callers on IO threads can use it; the notified check makes
     * repeat calls no-ops.
     */
    fun postVerdict() {
        if (notified) return
        notified = true

        Handler(Looper.getMainLooper()).post(AnimationEndAction(vpnController, 20, vpnController.service))
    }

    internal fun setVerdict(value: String) {
        MmkvManager.encodeSettings("tt_tunnel_verdict", value)

        // Only "usable" and "alive" trigger the post; "pending" and "dead" are stored silently.
        if (value == "usable" || value == "alive") postVerdict()
    }

    internal fun firstByteThreshold(inbound: InboundCounter): Long {
        // A "uid" target needs four times the bytes, e.g. a minimum of 512 gives 2048 for uid and
        // 512 otherwise.
        val perListener = if (inbound.target == "uid") 4 else 1
        return ClientPolicy.INSTANCE.firstByteMinBytes.toLong() * perListener
    }

    private fun endTrafficCheck(connected: Boolean): Boolean {
        val failed = trafficCheckActive && !connected && !UserVpnIntent.isDisabledByUser()
        trafficCheckActive = false
        awaitingFirstByte = false
        cancelJobs()
        if (!failed) return false
        Log.w(TAG, "traffic check: tunnel dropped before a verdict — the entry failed")
        EntryNetMarks.mark(context, fromHost, "traffic_check_drop")
        reportFailover("traffic_check_drop", mapOf("trafficCheck" to "dropped"))
        return true
    }

    internal suspend fun measureTraffic(inbound: InboundCounter): TrafficCheckResult? {
        // Each early return yields null, meaning no check was run: the first byte already arrived,
        // there is no current entry, or another VPN app is in use.
        if (!awaitingFirstByte) return null
        if (VpnEntriesStore.INSTANCE.current() == null) return null
        if (ThirdPartyVpn.inUse()) return null
        val config = vpnController.service.configToml
        // Without a proxy parsed from the running config and the last selected endpoint address,
        // the tunnel cannot be probed.
        val proxy = ProxyProbe.parseProxy(config, CoreEndpointLog.lastSelected()?.addr) ?: return null
        val sni = StringTable.getValueG()
        val net = ConnectSeries.seriesNet(context)

        // Warm-up is doubled on cellular and capped at 10 s, e.g. 4 s stays 4 s on Wi-Fi, becomes
        // 8 s on cellular, and 6 s becomes 10 s on cellular.
        val probeSec = (ClientPolicy.INSTANCE.trafficCheckSec *
            (if (net == "cellular") 2 else 1)).coerceAtMost(10)
        // coroutineScope ties the measurement to the caller's cancellation, so cancelJobs also
        // stops an in-flight probe.
        return coroutineScope {
            TrafficCheckPass.measure(
                clock = { System.currentTimeMillis() },
                counter = { inbound.inboundBytes() },
                threshold = firstByteThreshold(inbound),
                before = { awaitingFirstByte },
                warmupMs = probeSec * 1000L,
                probe = { ProxyProbe.VARIANT_0.checkTunnel(proxy, sni, sni, 3000L, 2000L) },
            )
        }.let { TrafficCheckResult(it.outcome, it.by, it.tries, it.ms, it.status, it.viaTunnel, it.limitSec, net) }
    }

    /**
     * Acts on a failed traffic check: it marks the entry, reports failover, asks for a
     * replacement, and falls back to the callback only if that request is not handled.
     */
    internal suspend fun runTrafficCheck(
        check: TrafficCheckResult,
        entry: String,
        onEndpointFailed: () -> Unit,
    ) {
        if (!vpnController.isTunnelActive() || UserVpnIntent.isDisabledByUser()) return
        // With no usable network the entry is not at fault, so the tunnel is stopped with
        // "no_network" and nothing is marked.
        if (!ConnectSeries.holdForNetwork(context)) {
            if (vpnController.isTunnelActive() && !UserVpnIntent.isDisabledByUser()) {
                vpnController.stopTunnel("no_network")
            }
            return
        }

        // "dead" is stored without a main-thread post.
        setVerdict("dead")

        EntryNetMarks.mark(context, fromHost, "no_first_byte")
        reportFailover(entry, check.toMap())

        val outcome = AssignmentRefresher.refreshDetailed(context, AssignmentRefresher.Trigger.NODE_UNREACHABLE)

        if (!outcome.handled &&
            vpnController.isTunnelActive() &&
            !UserVpnIntent.isDisabledByUser()
        ) {
            // The fallback is only reached while the tunnel is still up and the user has not
            // turned it off; with every entry tried, stopping replaces the fallback.
            if (EntryWalk.exhausted()) {
                vpnController.stopTunnel("entries_exhausted")
            } else {
                Log.w(TAG, "traffic check: next entry not taken (${outcome.replacementStatus}) — fallback")
                onEndpointFailed()
            }
        }
    }

    internal suspend fun handleLivenessStall(reason: String, gotBytes: Long) {
        // The count grows by one on each stall until resetLivenessRebuilds clears it.
        val rebuilds = MmkvManager.decodeSettingsLong("vpn_liveness_rebuilds", 0L).toInt() + 1
        MmkvManager.encodeSettings("vpn_liveness_rebuilds", rebuilds.toLong())
        val max = ClientPolicy.INSTANCE.livenessRebuildsMax

        // Take max = 3. A non-probe stall on count 1 or 2 rebuilds. A probe stall, or count 3 or
        // more, switches entry. If the user disabled the VPN or ReplacementChain refuses, the
        // result is rebuild under max and gave_up at or above it.
        val action = when {
            (reason != "probe_stall" && rebuilds < max) ||
                UserVpnIntent.isDisabledByUser() || !ReplacementChain.allow() ->
                if (rebuilds < max) "rebuild" else "gave_up"
            else -> "switch_entry"
        }
        Asmo360AnalyticsApi.reportCritical(
            "tunnel_stalled", reason,
            cred = "trusttunnel",
            state = action,
            extra = buildMap<String, Any?> {
                put("rebuilds", rebuilds)
                put("max", max)
                put("reason", reason)
                put("gotBytes", gotBytes)
                put("action", action)
                CoreEndpointLog.lastSelected()?.let { put("entryAddr", it.addr) }
            },
        )

        when (action) {
            "switch_entry" -> {
                Log.w(TAG, "liveness: tunnel stalled ($reason) — next entry")

                EntryNetMarks.mark(context, fromHost, reason)
                val outcome = AssignmentRefresher.refreshDetailed(
                    context,
                    AssignmentRefresher.Trigger.NODE_UNREACHABLE,
                )
                // If the server did not take the request, this falls back to the same choice as
                // the other branches: rebuild under the limit, otherwise give up.
                if (!outcome.handled) {
                    if (rebuilds < max) rebuildTunnel() else giveUpLiveness(rebuilds)
                }
            }
            "rebuild" -> {
                Log.w(TAG, "liveness: tunnel stalled ($reason) — rebuild $rebuilds/$max")
                rebuildTunnel()
            }
            else -> giveUpLiveness(rebuilds)
        }
    }

    private fun rebuildTunnel() {
        val service = vpnController.service
        // With an SNI relay active, the failure is handed to the relay path with a transport
        // switch instead of restarting the core.
        if (service.sniRelay != null) {
            service.onDirectReturnFailed("verdict_dead", switchTransport = true)
        } else {
            service.restartCore("liveness", forceReresolve = false)
        }
    }

    private fun giveUpLiveness(rebuilds: Int) {
        Log.w(TAG, "liveness: gave up after $rebuilds rebuilds")
        // The location is marked as given up before the tunnel stops.
        DeadLocationPrefs.INSTANCE.markGaveUp()
        vpnController.stopTunnel("liveness_gave_up")
    }

    internal suspend fun handleDeadLocation(serverHost: String) {
        val store = VpnLocationStore
        // The applied group is preferred; the selected group is used only when none is applied,
        // and both may be null.
        val applied = store.appliedGroup ?: store.selectedGroup
        val now = System.currentTimeMillis()
        val windowAt = MmkvManager.decodeSettingsLong("vpn_dead_location_window_at", 0L)
        var switchesInWindow = MmkvManager.decodeSettingsLong("vpn_dead_location_switches", 0L).toInt()
        // At most 3 automatic switches within a 30-minute window.
        if (windowAt > 0L && (now - windowAt > 1800000L || windowAt > now)) {
            // The window resets when it is older than 30 minutes or lies in the future. For
            // example, a window stamped 31 minutes ago clears the count to 0 before the limit
            // check.
            MmkvManager.removeSettings("vpn_dead_location_window_at")
            MmkvManager.encodeSettings("vpn_dead_location_switches", 0L)
            switchesInWindow = 0
        }
        // Reaching the limit or a refusal from ReplacementChain is reported as "limit_reached",
        // and the current location is kept.
        if (switchesInWindow >= 3) {
            reportLocationSwitch(applied, "limit_reached", serverHost)
            return
        }

        if (!ReplacementChain.allow()) {
            Log.w(TAG, "dead-location: replacement chain exhausted — staying")
            reportLocationSwitch(applied, "limit_reached", serverHost)
            return
        }
        reportLocationSwitch(applied, "auto_switch", serverHost)
        MmkvManager.encodeSettings("vpn_dead_location_switches", (switchesInWindow + 1).toLong())
        // The window start is stamped only when a new window opens, so later switches in it do not
        // push it forward.
        if (windowAt <= 0L || switchesInWindow == 0) {
            MmkvManager.encodeSettings("vpn_dead_location_window_at", now)
        }

        Asmo360AnalyticsApi.reportCritical(
            "replacement_requested",
            "dead_location",
            extra = mapOf(
                "applied" to (applied ?: serverHost),
                "reason" to "node_unreachable",
            ),
        )
        // The selection is cleared before the refresh. An unhandled answer is only logged here,
        // with no fallback.
        store.clearSelectionForDeadLocation()
        val outcome = AssignmentRefresher.refreshDetailed(context, AssignmentRefresher.Trigger.NODE_UNREACHABLE)
        Log.w(TAG, "dead-location: server answer status=${outcome.replacementStatus} " +
            "group=${outcome.replacementGroup} handled=${outcome.handled}")
    }

    /**
     * putAll runs after "source", so the caller's extra can replace it; "from" is put last and
     * wins over any "from" in extra.
     */
    fun reportFailover(source: String, extra: Map<String, Any?>) {
        TunnelLifeTelemetry.noteWhy("traffic_check")
        Asmo360AnalyticsApi.reportCritical(
            "endpoint_failover", detail = source,
            state = "entry_next",
            extra = buildMap<String, Any?> {
                put("source", source)
                putAll(extra)
                fromHost?.let { put("from", it) }
            },
        )
    }

    fun reportLocationSwitch(from: String?, reason: String, fromHost: String?) {
        Asmo360AnalyticsApi.reportCritical(
            "location_switch",
            from ?: "unknown",
            cred = "dead_location",
            state = reason,
            extra = mapOf("fromHost" to fromHost),
        )
    }

    /**
     * Returns null when the counter is unreadable or went backwards, e.g. start 1000 and current
     * 400 gives null, while current 1500 gives 500.
     */
    fun bytesSince(inbound: InboundCounter, startValue: Long): Long? {
        val current = inbound.inboundBytes() ?: return null
        val moved = current.toLong() - startValue
        return if (moved >= 0) moved else null
    }

    fun resetLivenessRebuilds() {
        // Removes the key only when it holds a nonzero value, so a counter that is already clear
        // is not rewritten.
        if (MmkvManager.decodeSettingsLong("vpn_liveness_rebuilds", 0L) != 0L) {
            MmkvManager.removeSettings("vpn_liveness_rebuilds")
        }
    }

    fun reportConnectResult(
        serverId: String,
        outcome: String?,
        fromHost: String?,
        host: String?,
        startMark: Long,
        byteCounter: String?,
        otherVpn: String?,
        inBytes: Long,
        outBytes: Long?,
        extra: Map<String, Any?>,
    ) {

        // Truncates elapsed time to tenths of a second, e.g. 12,345 ms becomes 123 and then 12.3.
        val seconds = (System.currentTimeMillis() - startMark) / 100L / 10.0
        // A blank host becomes null, so neither the detail nor "attemptHost" carries it.
        val attempt = host?.takeIf { it.isNotBlank() }
        val source = "service"
        Asmo360AnalyticsApi.reportCritical(
            "vpn_connect_result",
            outcome,
            detail = attempt,
            cred = fromHost,
            state = serverId,
            extra = buildMap<String, Any?> {
                put("seconds", seconds)
                put("source", source)
                put("configSource", "subscription")
                put("byteCounter", byteCounter)
                put("other_vpn", otherVpn)
                put("inBytes", inBytes)
                outBytes?.let { put("outBytes", it) }
                attempt?.let { put("attemptHost", it) }
                // The caller's extra can replace the fixed keys above; the network info and entry
                // context written after it can replace those in turn.
                putAll(extra)
                NetworkInfoUtil.fillNetInfo(context, this)
                ConnectOutcomeTracker.putEntryContext(this, serverId)
            },
        )
    }
}
