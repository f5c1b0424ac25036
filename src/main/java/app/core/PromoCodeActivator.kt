/*
 * Sends a promo code to the server off the main thread and updates the bottom sheet with the
 * result. On success it applies the returned token, user and account-switch data to
 * SubscriptionManager. It then shows a toast, clears the input, starts a detached config and
 * subscription refresh, calls promoController and dismisses the sheet. On failure it shows an
 * error toast instead. The finally block re-enables the apply button and hides the progress bar on
 * every outcome, clearing a loading state the caller sets before run.
 */
package app.core

import android.view.View
import android.widget.ProgressBar
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.PromoActivateResponse
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.home.PromoCodeBottomSheet
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromoCodeActivator(
    private val bottomSheet: PromoCodeBottomSheet,
    private val promoInput: TextInputEditText,
    private val applyButton: MaterialButton,
    private val progressBar: ProgressBar,
    private val promoCode: String,
    private val secondaryCode: String
) {
    suspend fun run() {
        try {
            val response = withContext(Dispatchers.IO) {
                // If the call returns any other type, the cast throws ClassCastException, which
                // the generic Exception handler turns into the promo_code_error toast.
                ApiService.activatePromoCode(promoCode, secondaryCode) as PromoActivateResponse
            }

            // The sheet may have been detached while the request ran, and requireContext would
            // then throw, so all UI work is skipped.
            if (bottomSheet.isAdded) {
                if (response.success) {
                    val sm = SubscriptionManager.getInstance(bottomSheet.requireContext())
                    sm.applyMergeResult(
                        response.token,
                        response.survivorUserId,
                        response.accountSwitched,
                        response.user
                    )
                    // A null trialDays becomes 0, so with no server message the toast reads
                    // promo_code_success formatted with 0; a non-null message replaces that text
                    // entirely.
                    val days = response.trialDays ?: 0
                    val message = response.message ?: bottomSheet.getString(R.string.promo_code_success, days)
                    ToastHelper2.success(1, bottomSheet.requireContext(), message).show()
                    promoInput.text?.clear()
                    // Follow-up work runs in its own scope so it outlives the sheet.
                    val appContext = bottomSheet.requireContext().applicationContext
                    // The job belongs to no lifecycle, so nothing cancels it when the sheet
                    // closes; the config update finishes before the subscription refresh starts.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        AngConfigManager.updateConfigViaSubAll()
                        SubscriptionManager.getInstance(appContext).forceRefreshAll()
                    }
                    // Invoked before dismiss so the callback still runs while the sheet is
                    // attached.
                    bottomSheet.promoController?.invoke()
                    bottomSheet.dismiss()
                } else {
                    val errorMsg = ProxyProbe.getErrorMessageWithFlags(
                        32, bottomSheet.requireContext(), response.code, response.error, response.message, null
                    )
                    ToastHelper2.error(1, bottomSheet.requireContext(), errorMsg).show()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it reaches the caller's scope instead of being shown as
            // a promo error.
            throw e
        } catch (e: Exception) {
            if (bottomSheet.isAdded) {
                ToastHelper2.error(1, bottomSheet.requireContext(), bottomSheet.getString(R.string.promo_code_error)).show()
            }
        } finally {
            // Runs after success, failure and cancellation alike; the guard avoids touching views
            // of a detached sheet.
            if (bottomSheet.isAdded) {
                applyButton.isEnabled = true
                progressBar.visibility = View.GONE
            }
        }
    }
}
