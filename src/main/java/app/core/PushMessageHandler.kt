/*
 * Handles a reset push: it rate-limits through timestamps kept in settings, then either queues an
 * assignment refresh or runs config recovery plus a forced subscription refresh, and reports the
 * outcome. Failures there are logged and do not stop the final notification.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PushMessageHandler(
    private val service: Asmo360FirebaseMessagingService,
    private val data: Map<String, String>,
) {
    suspend fun handle() {
        val now = System.currentTimeMillis()
        val prev = com.dalrinia.vpn.handler.MmkvManager
            .decodeSettingsString("reset_push_stamps", "") ?: ""
        // Only parsable stamps within the last hour, or at most five minutes ahead, count toward
        // the limit of six.
        val alive = prev.split(',')
            .mapNotNull { s -> s.trim().toLongOrNull() }
            .filter { it > now - 3_600_000L && it <= now + 5 * 60_000L }
        if (alive.size >= 6) {
            Log.w("Asmo360FCM", "reset_vpn_config: budget spent — skipped")
            com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportInteraction("reset_vpn_config_received", result = "throttled")
            return
        }
        // Rewrites the list from the kept stamps plus now, so stale entries are pruned; stamps at
        // now-70min and now-10min are saved as now-10min,now.
        com.dalrinia.vpn.handler.MmkvManager
            .encodeSettings("reset_push_stamps", (alive + now).joinToString(","))

        // Outside the selected bundle only the assignment is refreshed;
        // otherwise a full config recovery runs.
        val isSelected = com.dalrinia.vpn.handler.StuckConfigRecovery.isSelectedBundle()
        if (!isSelected) {
            val minConstraint = data["reconnect"]
            val reason = data["reason"].toString()
            com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportInteraction(
                "reset_vpn_config_received",
                result = "assignment_refresh",
            )
            // The reconnect value from the push, possibly null, is passed straight to the worker.
            com.dalrinia.vpn.handler.AssignmentRefreshWorker
                .enqueue(service.applicationContext, minConstraint, true)
        } else {
            val outcome = try {
                com.dalrinia.vpn.handler.StuckConfigRecovery.recover(
                    service.applicationContext, "reset_push", true,
                )
            } catch (e: Exception) {
                // A failed recovery yields a null outcome, so the report carries a null result.
                Log.e("Asmo360FCM", "reset_vpn_config recovery failed: ${e.message}", e); null
            }
            com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportInteraction(
                "reset_vpn_config_received",
                result = outcome?.name?.lowercase(),
            )
        }

        // Post-recovery cache freshness: only on the selected-bundle path.
        if (com.dalrinia.vpn.handler.StuckConfigRecovery.isSelectedBundle()) {
            try {
                com.dalrinia.vpn.subscription.SubscriptionManager.getInstance(service.applicationContext)
                    .forceRefreshAll()
            } catch (e: Exception) {
                Log.e("Asmo360FCM", "reset_vpn_config: forceRefreshAll failed: ${e.message}")
            }
        }

        val title = data["title"]
        val body = data["body"]
        if (title.isNullOrBlank() && body.isNullOrBlank()) return
        // A missing title falls back to a fixed default and a missing body to an empty string;
        // nothing is posted when both are blank, and posting runs on the main thread.
        withContext(Dispatchers.Main) { service.showNotification(title ?: "DALRINIA", body ?: "", null, null, null, null, null) }
    }
}
