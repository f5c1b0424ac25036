package app.core

import android.util.Log
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.subscription.SubscriptionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendLimitResetTask(service: Asmo360FirebaseMessagingService, notify: Boolean, token: String, reason: String) {
    val mService : Asmo360FirebaseMessagingService = service
    val mNotify : Boolean = notify
    val mToken : String = token
    val mReason : String = reason

    /**
     * The SubscriptionManager is signalled before the notification is posted, both on Main. Any
     * exception is logged and swallowed, so a failed signal also skips the notification.
     */
    suspend fun run() {
        try {
            val subM = (SubscriptionManager.getInstance(mService.applicationContext))
            withContext(Dispatchers.Main) { subM.notifyLimitResetFromPush() }
            Log.e("Asmo360FCM", "Limit reset signal sent to SubscriptionManager")
            withContext(Dispatchers.Main) { if (mNotify) mService.showNotification(mToken, mReason, null, null, null, null, null) }
        } catch (e: Exception) {
            Log.e("Asmo360FCM", "Error processing limit reset: " + e.message, e)
        }
    }
}
