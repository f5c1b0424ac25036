/*
 * Activates a gift certificate code through the service account fallback and reports the result
 * with toasts. An import with no configs and no subscriptions counts as invalid. On success it
 * refreshes all subscriptions and closes the activity.
 */
package app.core

import android.util.Log
import android.view.View
import android.widget.Toast
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.GiftCertificateActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun activateGiftCertificate(activity: GiftCertificateActivity, code: String) {
    try {
        val result = ServiceAccountFallback.withServiceAccountFallback(
            "activateGiftCertificate",
            KeyedFetchCoroutine(code)::invoke
        ) as AngConfigManager.ImportResult

        // Zero imported items is treated as an invalid code, although no exception is thrown.
        if (result.configCount + result.subscriptionCount <= 0) {
            ToastHelper.error(Toast.LENGTH_LONG, activity, activity.getString(R.string.gift_certificate_error_invalid)).show()
            // This return still passes through finally, which re-enables the button.
            return
        }

        ToastHelper.success(Toast.LENGTH_LONG, activity, activity.getString(R.string.gift_certificate_success)).show()
        // NonCancellable lets the delayed refresh finish even if the caller's scope is cancelled
        // after the success toast.
        withContext(NonCancellable) {
            delay(500L)
            SubscriptionManager.getInstance(activity).forceRefreshAll()
        }
        activity.finish()

    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not logged or shown as a failed activation.
        throw e
    } catch (e: Exception) {
        Log.e("GiftCertificate", "Activation failed", e)
        ToastHelper.error(Toast.LENGTH_LONG, activity, activity.getString(R.string.gift_certificate_error_invalid)).show()
    } finally {
        val binding2 = activity.binding
        binding2.button.isEnabled = true
        binding2.progress.visibility = View.GONE
    }
}
