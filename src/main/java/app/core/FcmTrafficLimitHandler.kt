/*
 * Two suspend helpers that move work onto other dispatchers and report back.
 * handleTrafficLimitReached applies the limit and then shows the notice on the main thread, and it
 * logs any exception instead of rethrowing it. handleProtectionToggle runs ProtectionSync.toggle
 * on IO, stores the response on the fragment, and shows a failure toast if the call throws.
 */
package app.core

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.dalrinia.vpn.handler.ProtectionKind
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ProtectionResponse
import com.dalrinia.vpn.ui.protection.ProtectionFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Обработка события лимита трафика из FCM и переключения защиты.
 */
internal object FcmTrafficLimitHandler {
    /**
     * Обработка FCM для приёма события ограничения трафика
     */
    suspend fun handleTrafficLimitReached(
        service: Asmo360FirebaseMessagingService,
        countryCode: Int?,
        showNotification: Boolean,
        cacheKey0: String,
        cacheKey1: String
    ) {
        try {
            withContext(Dispatchers.Main) {
                service.applyTrafficLimit(countryCode)
            }
            // The notice runs only after applyTrafficLimit returns; if applyTrafficLimit throws,
            // control jumps to the catch and no notice is shown.
            withContext(Dispatchers.Main) {
                service.showTrafficLimitNotice(showNotification, cacheKey0, cacheKey1)
            }
        } catch (e: Exception) {
            Log.e("Asmo360FCM", "Error processing traffic_limit_reached: ${e.message}", e)
        }
    }

    suspend fun handleProtectionToggle(
        fragment: ProtectionFragment,
        context: Context,
        type: ProtectionKind,
        enabled: Boolean
    ) {
        try {
            try {
                val resp: ProtectionResponse = withContext(Dispatchers.IO) { ProtectionSync.toggle(context, type, enabled) }
                fragment.protectionResponse = resp
            } catch (_: Exception) {
                // The toast is shown only while the fragment still has a context.
                fragment.context?.let { ctx ->
                    Toast.makeText(ctx, R.string.toast_failure, Toast.LENGTH_SHORT).show()
                }
            }
        } finally {
            // Because this is in finally, toggleJob is cleared and loadDays(true) runs after
            // success, failure or cancellation.
            fragment.toggleJob = null
            fragment.loadDays(true)
        }
    }
}
