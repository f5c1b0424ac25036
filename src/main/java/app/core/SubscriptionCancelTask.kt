package app.core

import android.util.Log
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.subscription.SubscriptionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles a subscription cancellation: runs the state update on the main
 * thread, removes all paid subscriptions, forces a subscription refresh and
 * then runs the follow-up on the main thread.
 */
private suspend fun cancelSubscription(
    service: Asmo360FirebaseMessagingService,
    type: String,
    message: String
) {
    // Any other failure here skips the remaining steps, including the notice, and is only logged.
    try {
        withContext(Dispatchers.Main) {
            VpnStateCoroutine(service).execute()
        }
        // This runs on the caller's dispatcher, after the main-thread state update has finished.
        MmkvManager.removeAllPaidSubscriptions()
        // A failed refresh is only logged, so the cancel notice still runs.
        try {
            SubscriptionManager.getInstance(service.applicationContext).forceRefreshAll()
        } catch (e: Exception) {
            Log.w("Asmo360FCM", "forceRefreshAll after cancellation failed: ${e.message}")
        }
        withContext(Dispatchers.Main) {
            CancelNoticeCoroutine(service, type, message).execute()
        }
    } catch (e: Exception) {
        Log.e("Asmo360FCM", "Error processing subscription cancellation: ${e.message}", e)
    }
}
