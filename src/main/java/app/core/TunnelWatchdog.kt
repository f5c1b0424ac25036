/*
 * Runs one tunnel background task, chosen by kind, that reads and acts on the shared service
 * state. Kind 0 waits for the safety-net timeout and tears the session down only if the service is
 * still running and not shutting down. Kind 3 aborts a pending verification after 90 seconds. Any
 * kind not listed loops, sampling traffic until the service stops or starts shutting down.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.TrafficLedger
import com.dalrinia.vpn.service.TrustTunnelVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Tunnel-side background task; [kind] selects which one runs. */
class TunnelWatchdog(val service: TrustTunnelVpnService, val kind: Int) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                try {
                    // Cancelling the job throws here, so cancelling before the deadline skips the
                    // teardown.
                    delay(service.safetyNetTimeoutMs)
                } catch (e: Exception) {
                    return
                }
                try {
                    if (service.running && !service.shuttingDown) {
                        // Dividing by 60000 shows the timeout in whole minutes, so 900000 ms
                        // prints 15.
                        Log.w(
                            "TrustTunnelVpnService",
                            "SAFETY NET: service-account tunnel exceeded ${service.safetyNetTimeoutMs / 60000} min \u2014 forcing teardown (no autoreconnect)"
                        )
                        // These three steps run in order, and a failure in any of them skips the
                        // rest.
                        service.forceTeardown()
                        service.finishSession("bundle_deadline", true)
                        service.stopSelf()
                    }
                } catch (e: Exception) {
                    // The safety net ends quietly on any failure.
                }
            }

            1 -> service.performPostConnect()

            2 -> Asmo360AnalyticsApi.sendTransitionEvent(service.applicationContext, "safety_net", "watchdog_15min")

            3 -> {
                // Unlike kind 0, a cancellation during this wait is not caught, so it reaches the
                // caller.
                delay(90000L)
                if (service.pendingVerification != null) {
                    service.abortVerification("verify_timeout", true)
                }
            }

            else -> {
                try {
                    // Samples traffic periodically while the tunnel is up.
                    while (service.running && !service.shuttingDown) {
                        // The state is rechecked only after each sample, so one more sample can be
                        // taken after the service stops during a wait.
                        delay(service.ledgerSampleIntervalMs)
                        TrafficLedger.sample()
                    }
                } catch (e: Exception) {
                    // Sampling stops quietly on any failure.
                }
            }
        }
    }

}
