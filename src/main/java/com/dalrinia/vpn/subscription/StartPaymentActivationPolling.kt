/*
 * Polls the backend's detailed status after a payment until activation is seen or the summed
 * delays reach ten minutes. A baseline string of type, expiry and limit flag is kept in prefs, so
 * a resumed poll compares against the value saved earlier. On activation the payment prefs keys
 * are removed, the verifying flag is cleared and everything is refreshed. Errors on a tick are
 * logged and polling goes on, and giving up also clears the verifying flag.
 */
package com.dalrinia.vpn.subscription

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun SubscriptionManager.startPaymentActivationPolling(resumed: Boolean) {
        // Capture the status baseline before polling, so the first tick can already detect a change.
        if (!resumed && prefs.getString("payment_status_baseline", null) == null) {
            try {
                val authToken = getAuthToken()
                if (!authToken.isNullOrBlank()) {
                    val s = ApiService.getDetailedStatus(authToken, true)
                    prefs.edit().putString(
                        "payment_status_baseline",
                        "${s.type}|${s.expiresAt}|${s.hasLimits}"
                    ).apply()
                }
            } catch (_: Exception) { /* leave baseline unset; first tick will capture it */ }
        }

        // Waits are 2s, 5s and 10s, then 30s for every later attempt.
        val delays = longArrayOf(2_000L, 5_000L, 10_000L, 30_000L)
        val deadline = 10 * 60 * 1000L // 10 minutes
        var elapsed = 0L
        var attempt = 0
        // elapsed sums only the delays, not request time. 17s plus twenty 30s waits reaches 617s,
        // so there are 23 status checks in all.
        while (elapsed < deadline) {
            try {
                val authToken = getAuthToken()
                if (!authToken.isNullOrBlank()) {
                    val status = ApiService.getDetailedStatus(authToken, false)
                    val current = "${status.type}|${status.expiresAt}|${status.hasLimits}"
                    val baseline = prefs.getString("payment_status_baseline", null)
                    // With no baseline, this tick saves the current status. Both checks below are
                    // then false, so this tick can't report activation.
                    if (baseline == null) {
                        prefs.edit().putString("payment_status_baseline", current).apply()
                    }
                    // Activated when limits were lifted since the baseline, or the status changed to a real plan.
                    val accessRestored = !status.hasLimits && baseline != null && baseline.endsWith("|true")
                    val changed = baseline != null && baseline != current && status.type != "none"
                    // A null canUseVpn is treated as allowed; only an explicit false blocks
                    // activation.
                    if (status.canUseVpn != false && (accessRestored || changed)) {
                        prefs.edit()
                            .remove("payment_started_at")
                            .remove("payment_status_baseline")
                            .apply()
                        _paymentVerifying.value = false
                        forceRefreshAll()
                        return
                    }
                }
            } catch (e: Exception) {
                Log.w("SubscriptionManager", "activation poll error: ${e.message}")
            }
            // minOf clamps the index, so attempt 3 and later all use the last delay.
            val delay = delays[minOf(attempt, delays.size - 1)]
            delay(delay)
            elapsed += delay
            attempt++
        }
        // Gave up without seeing activation; payment_started_at is left in place.
        _paymentVerifying.value = false
}
