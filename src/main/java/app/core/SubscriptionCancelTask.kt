package app.core

import android.util.Log
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.subscription.SubscriptionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The messaging service's launch block for a "subscription_cancelled" push. */
class SubscriptionCancelTask(
    private val service: Asmo360FirebaseMessagingService,
    private val title: String,
    private val body: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = cancelSubscription(service, title, body)
}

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
        withContext(Dispatchers.Main, VpnStateCoroutine(service, null, 1) as suspend CoroutineScope.() -> Any?)
        // This runs on the caller's dispatcher, after the main-thread state update has finished.
        MmkvManager.removeAllPaidSubscriptions()
        // A failed refresh is only logged, so the cancel notice still runs.
        try {
            SubscriptionManager.getInstance(service.applicationContext).forceRefreshAll()
        } catch (e: Exception) {
            Log.w("Asmo360FCM", "forceRefreshAll after cancellation failed: ${e.message}")
        }
        withContext(Dispatchers.Main) {
            service.showNotification(type, message, null, null, null, null, null)
        }
    } catch (e: Exception) {
        Log.e("Asmo360FCM", "Error processing subscription cancellation: ${e.message}", e)
    }
}
