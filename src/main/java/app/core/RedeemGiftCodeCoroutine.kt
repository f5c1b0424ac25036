/*
 * Redeems a gift code and turns the server reply into a toast. The request goes through the
 * service account fallback wrapper. A reply that succeeds but is already attributed, or one that
 * fails, shows an error toast and leaves the screen open. Only a real success refreshes
 * subscriptions and closes the screen. On every path the finally block turns the button back on
 * and hides the progress view.
 */
package app.core

import android.util.Log
import android.view.View
import android.widget.Toast
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.redeemCode
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.GiftCertificateActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun GiftCertificateActivity.redeemGiftCode(code: String, account: String) {
    try {
        val resp = ServiceAccountFallback.withServiceAccountFallback("redeemGiftCode") {
            // A missing token is sent as an empty string instead of stopping the call.
            ApiService.redeemCode(code, SecureAuthStore.getToken().orEmpty())
        }

        // The code was already redeemed for this account: report it and stay on this screen.
        if (resp.success && resp.alreadyAttributed) {
            ToastHelper.error(Toast.LENGTH_LONG, this, getString(R.string.gift_certificate_error_redeemed)).show()
            return
        }

        if (!resp.success) {
            // The first three codes share the invalid message. An unknown code shows the server's
            // message if there is one, and the invalid message if not.
            val msg = when (resp.error) {
                "not_found" -> getString(R.string.gift_certificate_error_invalid)
                "invalid_status" -> getString(R.string.gift_certificate_error_invalid)
                "cancelled" -> getString(R.string.gift_certificate_error_invalid)
                "expired" -> getString(R.string.account_link_error_expired)
                "account_invalid" -> getString(R.string.account_link_error)
                else -> resp.message ?: getString(R.string.gift_certificate_error_invalid)
            }
            ToastHelper.error(Toast.LENGTH_LONG, this, msg).show()
            return
        }

        val msg = resp.message ?: getString(R.string.gift_certificate_success)
        ToastHelper.success(Toast.LENGTH_LONG, this, msg).show()
        // NonCancellable lets the 500 ms pause and the refresh complete even if the coroutine is
        // cancelled.
        withContext(NonCancellable) {
            delay(500)
            SubscriptionManager.getInstance(this@redeemGiftCode).forceRefreshAll()
        }
        finish()
    } catch (e: CancellationException) {
        // Rethrown so that a cancellation is not caught and reported as a failed redeem by the
        // next catch.
        throw e
    } catch (e: Exception) {
        Log.e("GiftCertificate", "Gift code redeem failed", e)
        ToastHelper.error(Toast.LENGTH_LONG, this, getString(R.string.gift_certificate_error_invalid)).show()
    } finally {
        binding.button.isEnabled = true
        binding.progress.visibility = View.GONE
    }
}
