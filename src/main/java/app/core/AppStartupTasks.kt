/*
 * Runs one startup action picked by variant: values 0 to 4 each call a single handler, and any
 * other value performs the install check. That check initializes the auth store before reading its
 * token, reports whether a token was present, then refreshes endpoints with that token.
 */
package app.core

import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.DeviceHeartbeat
import com.dalrinia.vpn.handler.EndpointRefresher
import com.dalrinia.vpn.handler.NotificationPermissionReporter
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.PushNotificationManager
import com.dalrinia.vpn.subscription.SecureAuthStore
import kotlinx.coroutines.CoroutineScope

class AppStartupTasks(
    private val application: AngApplication,
    private val variant: Int,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> DeviceHeartbeat.sendIfNeeded(application)
            1 -> ProtectionSync.onAppOpen(application)
            2 -> NotificationPermissionReporter.reportIfNeeded(application)
            3 -> PushNotificationManager.initialize(application)
            4 -> PushNotificationManager.retryRegistrationIfPending(application)
            else -> {
                SecureAuthStore.ensureInitialized(application)
                val token = SecureAuthStore.getToken()
                // A non-empty token reports "returning"; a null or empty one reports "fresh".
                Asmo360AnalyticsApi.reportInteraction("install_type", if (!token.isNullOrEmpty()) "returning" else "fresh")
                EndpointRefresher.refreshIfNeeded(token)
            }
        }
    }
}
