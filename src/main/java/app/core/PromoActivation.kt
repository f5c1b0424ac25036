/*
 * Activates a promo code for the More screen. The API call runs on the IO dispatcher. On success
 * the account merge result is applied and config, servers and subscriptions are refreshed; on
 * failure an error toast is shown. Through finally, finishPromo re-enables the activate button and
 * hides the spinner whatever the outcome. PromoActivation wraps the call as a suspend lambda over
 * CoroutineScope.
 */
package app.core

import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.MoreFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext

suspend fun promoActivation(
    fragment: MoreFragment,
    promoCode: String,
    token: String
) {
    try {
        val response = withContext(Dispatchers.IO) {
            ApiService.activatePromoCode(token, promoCode)
        }
        // If the binding is gone after the network call, nothing is shown; finally still runs, but
        // finishPromo also returns early.
        val b = fragment.binding ?: return
        if (response.success) {
            val subscriptionManager = SubscriptionManager.getInstance(fragment.requireContext())
            subscriptionManager.applyMergeResult(
                response.token,
                response.survivorUserId,
                response.accountSwitched,
                response.user
            )
            // A server message takes precedence; otherwise the default text is formatted with
            // trialDays, or 0 when it is missing.
            val days = response.trialDays ?: 0
            val successMessage = response.message
                ?: fragment.getString(R.string.promo_code_success, days)
            ToastHelper2.success(1, fragment.requireContext(), successMessage).show()
            b.etPromoCode.text?.clear()
            // The config refresh runs to completion on IO before the server list reloads and
            // subscriptions are refreshed.
            withContext(Dispatchers.IO, ConfigRefreshJob(2))
            fragment.viewModel.reloadServerList()
            SubscriptionManager.getInstance(fragment.requireContext()).forceRefreshAll()
        } else {
            ToastHelper2.error(1,
                fragment.requireContext(),
                ProxyProbe.getErrorMessageWithFlags(32,
                    fragment.requireContext(), response.code, response.error, response.message, null
                )
            ).show()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the generic error
        // toast.
        throw e
    } catch (e: Exception) {
        // The context is null once the fragment is detached, and then no toast is shown.
        fragment.context?.let {
            ToastHelper2.error(1,
                it,
                fragment.getString(R.string.promo_code_error)
            ).show()
        }
    } finally {
        finishPromo(fragment)
    }

}
private fun finishPromo(fragment: MoreFragment) {
    val b = fragment.binding ?: return
    b.btnActivatePromo.isEnabled = true
    b.promoProgress.visibility = View.GONE
}

/** The More menu launches the activation as a coroutine block: (fragment, auth token, code, no continuation). */
class PromoActivation(private val fragment: MoreFragment, private val token: String, private val code: String, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * The constructor takes token then code, while promoActivation takes code then token, so the
     * arguments are passed in swapped positions here; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = promoActivation(fragment, code, token)
}
