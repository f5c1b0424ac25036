package app.core

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ConnectionDiagnostics
import com.dalrinia.vpn.handler.RelayTelemetry
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import kotlinx.coroutines.coroutineScope

/**
 * Reports connect attempts that were handed over as [pending] but never
 * reached a connected state. Each report carries network, entry and
 * diagnostic context.
 */
class ConnectAttemptTracker(
    @JvmField val context: Context
) {
    /** Attempt waiting to be checked; taken (and cleared) by [takePending]. */
    @JvmField var pending: Pending? = null

    /** Attempt currently being checked; [clearAttempt] guards against double reporting. */
    @JvmField var activeAttempt: Pending? = null

    @Volatile @JvmField var lastStatus: String = "unknown"

    /** One handed-over connect attempt: when it started, any other VPN seen then, and its target. */
    data class Pending(val startedAtMs: Long, val otherVpn: String?, val target: String?)

    /**
     * Takes the pending attempt, if any, and reports it as failed with [reason].
     */
    fun markAttemptFailedImmediately(reason: String) {
        // takePending clears the slot, so a second call, or a call after checkTimeoutAndReport has
        // run, finds nothing and reports nothing.
        val p = takePending() ?: return
        reportFailureFromAttempt(p, reason, null, null, null, null)
    }

    /**
     * Takes the pending attempt and checks it. Without a network the attempt
     * is reported as `no_network` right away.
     */
    suspend fun checkTimeoutAndReport() {
        val attempt: Pending
        // Taking the pending attempt and marking it active under one lock means clearAttempt never
        // sees a taken attempt that is not yet active.
        synchronized(this) {
            val p = takePending()
            if (p != null) {
                activeAttempt = p
                attempt = p
            } else {
                return
            }
        }
        // If the network is gone, report that as the reason instead of probing.
        val net = NetworkInfoUtil.getTransportType(context)
        if (net == "none") {
            // clearAttempt returns true only to the first caller that still holds this attempt as
            // active, so an attempt is reported at most once.
            if (clearAttempt(attempt)) {
                reportFailureFromAttempt(attempt, "no_network", null, null, null, null)
            }
            return
        }
        // The snapshot is taken before the probes run and goes into the report with their
        // results.
        val snapshot = ConnectOutcomeTracker.attemptSnapshot()
        coroutineScope {
            runConnectAttempt(this@ConnectAttemptTracker, attempt, snapshot)
        }
    }

    /**
     * Construct the server-side report for a failed attempt.
     */
    internal fun reportFailureFromAttempt(
        attempt: Pending,
        reasonCode: String,
        stage: String?,
        probe: ConnectionDiagnostics.PathProbe?,
        relayProbe: RelayTelemetry.Probe?,
        snapshot: ConnectOutcomeTracker.AttemptSnapshot?
    ) {
        // Elapsed time in seconds, truncated to one decimal.
        val seconds = (System.currentTimeMillis() - attempt.startedAtMs) / 100L / 10.0
        // Keys keep insertion order. For example, 12 345 ms elapsed gives 123 tenths, sent as
        // 12.3.
        val stats = linkedMapOf<String, Any?>(
            "seconds" to seconds,
            "source" to "service",
            "other_vpn" to attempt.otherVpn
        )
        NetworkInfoUtil.fillNetInfo(context, stats)
        // Host of the tunnel node this attempt dialled, if any.
        val runningServerHost = TrustTunnelServiceManager.runningServerHost
            .takeIf { !it.isNullOrBlank() }
        // The key is added only for a non-blank host. The same value, possibly null, is passed as
        // the report host.
        runningServerHost?.let { stats["attemptHost"] = it }
        ConnectOutcomeTracker.putEntryContext(
            stats,
            kind = "failed",
            relayProbe = relayProbe,
            snap = snapshot
        )
        // Written after putEntryContext, so "stage" and "probe" replace any entries with the same
        // name that it added.
        if (stage != null) stats["stage"] = stage
        if (probe != null) {
            stats["probe"] = buildMap<String, Any?> {
                put("stage", probe.stage)
                put("ms", probe.ms)
                put("target", probe.target)
                // peerVerified is left out when null instead of being sent as a null value.
                probe.peerVerified?.let { put("peerVerified", it) }
            }
        }
        Log.w(
            "ConnectAttempt",
            "vpn_connect_result failed reason=$reasonCode other_vpn=${attempt.otherVpn} after ${seconds}s"
        )
        // Any Throwable from reporting is logged and dropped, so reporting never throws to the
        // caller.
        try {
            Asmo360AnalyticsApi.reportCritical(
                stage = "vpn_connect_result",
                reason = reasonCode,
                detail = runningServerHost,
                cred = attempt.target,
                state = "failed",
                extra = stats
            )
        } catch (e: Throwable) {
            Log.w("ConnectAttempt", "report failed: ${e.message}")
        }
    }

    @Synchronized
    fun clearAttempt(attempt: Pending): Boolean {
        // Compared with ==, so a different but equal Pending also counts as active.
        val wasActive = activeAttempt == attempt
        if (wasActive) {
            activeAttempt = null
        }
        return wasActive
    }

    @Synchronized
    fun takePending(): Pending? {
        val p = pending
        pending = null
        return p
    }

    /**
     * FAILURE_REASON_CODES maps both start_failed and restart_failed to one code,
     * tunnel_start_fail.
     */
    companion object {
        /** Attempt sources raised by the app itself rather than by the user. */
        @JvmField
        val RESTART_SOURCES: Set<String> = setOf(
            "failover", "reconnect", "personal_config_received",
            "personal_config_already_present", "entry_gate_lowered", "bundle_deadline"
        )

        /** Maps local stop reasons to the reason codes sent in reports. */
        @JvmField
        val FAILURE_REASON_CODES: Map<String, String> = mapOf(
            "user_switched_off" to "cancelled_by_user",
            "establish_failed" to "establish_failed",
            "start_failed" to "tunnel_start_fail",
            "restart_failed" to "tunnel_start_fail",
            "config_unparsed" to "config_unparsed"
        )
    }
}
