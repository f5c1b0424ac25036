package com.dalrinia.vpn.handler

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.core.AnalyticsMap
import app.core.NetworkInfoUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Holds the state of a single connect attempt. Each attempt reports at most one outcome; the calls
 * are synchronized so the flag and the fields change together.
 */
internal object ConnectOutcomeTracker {

    private const val TAG = "ConnectOutcome"

    /**
     * Zero means no attempt has started yet, and elapsedMs() then returns null.
     */
    private var startedAtMs = 0L
    private var attemptNo = 0

    // Snapshot captured once at attempt start.
    private var otherVpn: String = "unknown"
    /**
     * Set by onAttemptStarted and cleared by the first outcome, so any later onFailure or
     * onSuccess for the same attempt is ignored.
     */
    private var open = false

    /**
     * These reasons are reported at once, with no path or relay probe.
     */
    private val NOT_A_NETWORK_FAILURE = setOf("cancelled_by_user", "os_denied")

    private fun elapsedMs(): Long? =
        if (startedAtMs > 0L) SystemClock.elapsedRealtime() - startedAtMs else null

    @Synchronized
    fun onAttemptStarted(context: Context, attemptNo: Int) {
        this.attemptNo = attemptNo
        startedAtMs = SystemClock.elapsedRealtime()
        // Cleared so that the snapshot taken at the outcome holds only this attempt's endpoint and
        // relay entries.
        CoreEndpointLog.clear()
        RelayAttemptLog.clear()
        otherVpn = NetworkInfoUtil.getVpnStatus(
            context.applicationContext,
            runCatching { TrustTunnelServiceManager.isRunning() }.getOrDefault(false),
        )
        open = true
    }

    @Synchronized
    fun onFailure(context: Context, reason: String, stage: String) {
        if (!open) return
        open = false
        // The fields are copied into locals because the coroutine runs after the lock is released.
        // A new onAttemptStarted could overwrite them before the report is sent.
        val appCtx = context.applicationContext
        val outcome = "failed"
        val attempt = attemptNo
        val e = elapsedMs()
        val vpnState = otherVpn
        // Dial state of this attempt, read before the coroutine runs.
        val snap = attemptSnapshot()

        if (reason in NOT_A_NETWORK_FAILURE) {
            emit(appCtx, outcome, "failed", reason, stage, attempt, e, vpnState, null, null, snap)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // The relay probe runs concurrently with the path probe; both are awaited
            // before the single outcome document is emitted.
            val relayProbe = async { probeRelay(snap) }
            val probe = runCatching { ConnectionDiagnostics.probeAfterFailure(appCtx) }
                .onFailure { Log.w(TAG, "probe failed to run: ${it.message}") }
                .getOrNull()
            emit(appCtx, outcome, "failed", reason, stage, attempt, e, vpnState, probe, relayProbe.await(), snap)
        }
    }

    @Synchronized
    fun onSuccess(context: Context, result: String? = null) {
        if (!open) return
        open = false
        // No snapshot is passed, so putEntryContext takes a fresh one at emit time.
        emit(context, "success", result, null, null, attemptNo, elapsedMs(), otherVpn)
    }

    /**
     * Runs the relay phase probe against this attempt's relay and host. Returns null when the
     * attempt has no relay or host, or when the probe fails.
     */
    internal suspend fun probeRelay(snap: AttemptSnapshot): RelayTelemetry.Probe? {
        val relay = snap.relay ?: return null
        val host = snap.host ?: return null
        return runCatching { EntryProbe.relayPhases(relay.addr, host) }
            .onFailure { Log.w(TAG, "relay probe failed to run: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    /**
     * Adds the entries version, the foreign-VPN flag, the picked entry's address, ping and id,
     * the route with relay telemetry, and the connection-series step to [extra]. Any error is
     * logged and the context is skipped.
     */
    internal fun putEntryContext(
        extra: MutableMap<String, Any?>,
        kind: String? = null,
        relayProbe: RelayTelemetry.Probe? = null,
        outcome: String? = kind,
        snap: AttemptSnapshot? = null,
    ) {
        runCatching {
            val block = VpnEntriesStore.INSTANCE.current()
            block?.let { extra["entriesV"] = it.v }
            // Another VPN or proxy was active when the attempt started.
            if (ForeignVpn.foreignAtStart()) extra["foreignAtStart"] = true
            val snap3 = snap ?: attemptSnapshot()
            // The core's address is recorded only when the attempt used no relay.
            val picked = snap3.picked
            val host = snap3.host
            val relay = snap3.relay
            picked?.let { pick ->
                if (relay == null) {
                    extra["entryAddr"] = pick.addr
                    extra["entryAddrBy"] = "core"
                }
                // The ping is stored as Int, so 42.7 becomes 42.
                pick.pingMs?.let { extra["entryPingMs"] = it.toInt() }
            }
            if (host != null) {
                block?.entryFor(host)?.let { extra["entryId"] = it.id }
            }
            if (relay != null && outcome != null) {
                // Dialed through a relay.
                extra["route"] = "via_ru"
                RelayTelemetry.put(
                    extra, relay, outcome, picked?.pingMs, relayProbe,
                    snap3.log, snap3.step, host,
                )
            } else if (kind != null) {
                // No relay: the route is failed, reserve or direct.
                extra["route"] = if (kind == "failed") "failed" else (if (ConnectSeries.onReserve()) "reserve" else "direct")
            }
            // Position in the current connection series.
            ConnectSeries.putStep(extra)
        }.onFailure { Log.w(TAG, "entry context skipped: ${it.javaClass.simpleName}") }
    }

    /**
     * The attempt's dial target: the core's selected endpoint, the dialed host, the relay for
     * that host, the relay attempt log and the connection-series step.
     */
    internal class AttemptSnapshot(
        val picked: CoreEndpointLog.Selected?,
        val host: String?,
        val relay: VpnEntriesBlock.Relay?,
        val log: RelayAttemptLog.Snapshot?,
        val step: ConnectSeries.Step?,
    )

    internal fun attemptSnapshot(): AttemptSnapshot {
        val sel = CoreEndpointLog.lastSelected()
        // A blank stored host means there is no dial target.
        val coreHost = sel?.name
            ?: MmkvManager.decodeSettingsString("tt_active_host")?.takeIf { it.isNotBlank() }
        // The pinned entry is used only when its host is the one that was dialed.
        val pin = EntryAddressPin.current()?.takeIf { coreHost != null && it.host.equals(coreHost, ignoreCase = true) }
        val picked = sel
        val host = coreHost
        // Relay for this attempt, looked up by host, pin index and the core's address.
        val relay = VpnEntriesStore.INSTANCE.current()
            ?.relayOf(host, pin?.index, picked?.addr)
        return AttemptSnapshot(picked, host, relay, RelayAttemptLog.read(), ConnectSeries.currentStep())
    }

    private fun emit(
        context: Context,
        eventName: String,
        outcome: String?,
        errorReason: String?,
        errorStage: String?,
        attempt: Int,
        elapsedMs: Long?,
        otherVpn: String?,
        probe: ConnectionDiagnostics.PathProbe? = null,
        relayProbe: RelayTelemetry.Probe? = null,
        snap: AttemptSnapshot? = null,
    ) {
        val appCtx = context.applicationContext
        val map = mutableMapOf<String, Any?>(
            "attempt" to attempt,
            "elapsedMs" to elapsedMs,
            "other_vpn" to otherVpn,
        )
        errorReason?.let { map["reason"] = it }
        errorStage?.let { map["stage"] = it }
        // The attempt's entry and relay context goes into the same outcome document.
        putEntryContext(map, eventName, relayProbe, eventName, snap)
        probe?.let { p ->
            val pb = AnalyticsMap()
            pb.put("stage", p.stage)
            pb.put("ms", p.ms)
            pb.put("at", "after_fail")
            pb.put("target", p.target)
            p.peerVerified?.let { pb.put("peerVerified", it) }
            // The certificate names are added only when verification explicitly failed, not when
            // its result is unknown.
            if (p.peerVerified == false) {
                p.peerCn?.let { pb.put("peerCn", it) }
                p.peerIssuer?.let { pb.put("peerIssuer", it) }
            }
            map["probe"] = pb.build()
        }

        probe?.stage
        // A reporting error is logged and never reaches the caller.
        runCatching {
            Asmo360AnalyticsApi.reportInteractionWithNet(
                appCtx,
                event = "connect_outcome",
                state = eventName,
                result = outcome,
                extra = map,
                reason = errorReason?.let { NetworkInfoUtil.mapErrorReason(it) },
            )
        }.onFailure { Log.w(TAG, "report failed: ${it.message}") }
    }
}
