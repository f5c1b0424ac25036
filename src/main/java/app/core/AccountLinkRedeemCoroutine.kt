/*
 * Redeems an account-link code and shows the outcome in the merge views of an AccountLinkActivity.
 * The network call runs on the IO dispatcher. Every step after it reads or changes
 * activity.binding, so the caller's coroutine context must be one that may touch views. On
 * success, the merge result goes to SubscriptionManager, a full refresh is forced and the merge
 * button stays disabled. On a failed result or any exception, the button is enabled again and an
 * error is shown in the result text.
 */
package app.core

import android.util.Log
import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.redeemCode
import com.dalrinia.vpn.ui.AccountLinkActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountLinkRedeemCoroutine(activity: AccountLinkActivity, code: String, source: String) {
    try {
        // The redeem request runs on the IO dispatcher
        val result = withContext(Dispatchers.IO) {
            ApiService.redeemCode(code, source)
        }

        // The activity can finish while the request is in flight. Returning here skips every view
        // update and leaves the progress indicator as it was.
        if (activity.isFinishing || activity.isDestroyed) return

        activity.binding.progressMerge.visibility = View.GONE

        if (result.success) {
            val sm = SubscriptionManager.getInstance(activity)
            // Passes the result's token, survivor user id, account-switched flag and user to the
            // subscription manager. Both branches below show the same success text, toast and
            // refresh.
            val changed = sm.applyMergeResult(
                result.token,
                result.survivorUserId,
                result.accountSwitched,
                result.user
            )

            if (changed) {
                activity.binding.tvMergeResult.text = activity.getString(R.string.account_link_success)
                activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorConnected))
                activity.binding.tvMergeResult.visibility = View.VISIBLE
                ToastHelper.makeToast(1, activity, activity.getString(R.string.account_link_success)).show()
                
                SubscriptionManager.getInstance(activity).forceRefreshAll()
                // With the button left disabled, no second redeem can start from this screen.
                activity.binding.btnMerge.isEnabled = false // Disabled as we finished redeem
            } else {
                activity.binding.tvMergeResult.text = activity.getString(R.string.account_link_success)
                activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorConnected))
                activity.binding.tvMergeResult.visibility = View.VISIBLE
                ToastHelper.makeToast(1, activity, activity.getString(R.string.account_link_success)).show()
                SubscriptionManager.getInstance(activity).forceRefreshAll()
                activity.binding.btnMerge.isEnabled = false
            }
        } else {
            // Enabled again so the user can retry with the same or another code.
            activity.binding.btnMerge.isEnabled = true
            // Builds the error text from the result's code, error, message and appStoreEndsAt
            // fields.
            val errorMessage = ProxyProbe.getErrorMessageWithFlags(
                16,
                activity,
                result.code,
                result.error,
                result.message,
                result.appStoreEndsAt
            )
            activity.binding.tvMergeResult.text = errorMessage
            activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorError))
            activity.binding.tvMergeResult.visibility = View.VISIBLE
        }
    } catch (e: Exception) {
        // Reached for exceptions from the request or from the view updates. It runs the same
        // liveness check before showing the generic error text.
        Log.e("AccountLink", "Account-link redeem failed", e)
        if (activity.isFinishing || activity.isDestroyed) return
        
        activity.binding.progressMerge.visibility = View.GONE
        activity.binding.btnMerge.isEnabled = true
        activity.binding.tvMergeResult.text = activity.getString(R.string.account_link_error)
        activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorError))
        activity.binding.tvMergeResult.visibility = View.VISIBLE
    }
}
