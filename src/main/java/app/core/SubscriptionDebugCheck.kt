package app.core

import android.content.Context
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager

/**
 * One-shot check whether the signed-in account's detailed status allows
 * debug features. A logged-out user has no auth token, so this returns false.
 */
internal class SubscriptionDebugCheck(private val context: Context) {
    suspend fun check(): Boolean {
        val app = context.applicationContext
        // The auth token is read through the application context.
        val token = SubscriptionManager.getInstance(app).getAuthToken()
            ?: return false
        // A null isDebugAllowed counts as false.
        return ApiService.getDetailedStatus(token).isDebugAllowed == true
    }
}
