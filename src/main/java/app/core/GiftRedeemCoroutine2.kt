/*
 * Redeems one gift-card code and reports the outcome on the bottom sheet it was built with. run
 * calls redeem, which sends the stored token and the code through the service-account fallback. A
 * successful response passes through applyInvite, which copies invite details onto the sheet, and
 * then the sheet shows success. Failures are reported to analytics and shown on the sheet, except
 * cancellation, which is rethrown. The sheet's loading state is cleared last on every path.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.GiftInviteLogic
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.GiftCardRedeemResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.redeemGiftCard
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class GiftRedeemCoroutine(
    private val code: String,
    private val sheet: GiftRedeemBottomSheet
) {

    private suspend fun redeem(): GiftCardRedeemResponse {
        val fallback = ServiceAccountFallback
        // A missing token is sent as an empty string rather than skipping the request.
        return fallback.withServiceAccountFallback("gift-card-redeem") { ApiService.redeemGiftCard(SecureAuthStore.getToken().orEmpty(), code) }
    }

    private fun applyInvite(response: GiftCardRedeemResponse) {
        if (GiftInviteLogic.INSTANCE.isInvite(response.kind)) {
            sheet.invited = true
            // A goal of zero or less is dropped, so the sheet keeps whatever inviteGoal it already
            // had.
            val goal = GiftInviteLogic.INSTANCE.goal(response.invite).takeIf { it > 0 }
            if (goal != null) sheet.inviteGoal = goal
            // A null pending flag counts as not pending.
            sheet.invitePending = response.pending == true
        }
    }

    suspend fun run() {
        try {
            try {
                applyInvite(redeem())
            } catch (first: GiftCardApiException) {
                // Retry up to three times while the redemption is still in progress
                var attempt = 0
                var err: GiftCardApiException? = first
                // Only this error code retries, up to three more calls 1.5 s apart. If the first
                // call and all three retries report in-progress, that is four calls and about 4.5
                // s of waiting, and the last error is rethrown. Any other code ends the loop at
                // once.
                while (err != null && err.errorCode == "redemption_in_progress" && attempt < 3) {
                    attempt++
                    delay(1_500L)
                    try {
                        applyInvite(redeem())
                        err = null
                        break
                    } catch (retryError: GiftCardApiException) {
                        err = retryError
                    }
                }
                // The rethrown error reaches the outer catch, which reports it and shows its
                // userMessage.
                if (err != null) throw err
            }
            Asmo360AnalyticsApi.reportGiftResult("redeem")
            sheet.showSuccess()
        } catch (e: GiftCardApiException) {
            Asmo360AnalyticsApi.reportGiftResult("redeem", e)
            sheet.showError(e.userMessage)
        } catch (e: CancellationException) {
            // This is rethrown before the generic Exception branch so that coroutine cancellation
            // is not shown as a failed redemption.
            throw e
        } catch (e: Exception) {
            Asmo360AnalyticsApi.reportGiftResult("redeem", e)
            Log.w("GiftRedeemSheet", "redeem failed: ${e.message}")
            sheet.showError(null)
        } finally {
            // This runs on success, on error and on cancellation.
            sheet.setLoading(false)
        }
    }
}
