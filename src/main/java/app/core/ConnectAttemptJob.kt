/*
 * After a failed connect attempt, runs a relay probe alongside a diagnostics probe, then reports
 * the failure only if the tracker still held that attempt.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.ConnectionDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.runConnectAttempt(
    manager: ConnectAttemptTracker,
    failure: ConnectAttemptTracker.Pending,
    snapshot: ConnectOutcomeTracker.AttemptSnapshot
) {
    val probeAsync = async { ConnectOutcomeTracker.probeRelay(snapshot) }
    // An error from the diagnostics probe is logged and leaves probe null, so the relay result can
    // still be reported.
    val probeResult = runCatching { ConnectionDiagnostics.probeAfterFailure(manager.context) }
    probeResult.exceptionOrNull()?.let {
        Log.w("ConnectAttempt", "probe failed to run: ${it.message}")
    }
    val probe = probeResult.getOrNull()
    val relay = probeAsync.await()

    val recorded = manager.clearAttempt(failure)
    if (recorded) {
        // A missing probe gives the reason "unknown" and a null stage.
        val reason = probe?.failureReason() ?: "unknown"
        val stage = probe?.stage
        manager.reportFailureFromAttempt(failure, reason, stage, probe, relay, snapshot)
    }
}
