/*
 * Runs the account-merge request for a scanned token and shows its outcome on the account link
 * screen. merge() sends the request on the IO dispatcher, then returns to the caller's dispatcher
 * to hide the progress bar and set the result text, colour and merge button state. A completed
 * merge also passes the server's token, surviving user and account-switch flag to
 * SubscriptionManager and then forces a full refresh. Failures are logged and turned into a
 * user-facing message, taken from the structured error code when one maps to text, otherwise from
 * keywords in the exception message.
 */
package app.core

import android.util.Log
import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.authorizeQrTokenRequest
import com.dalrinia.vpn.ui.AccountLinkActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AccountLinkTask(
    private val activity: AccountLinkActivity,
    private val token: String,
    private val survivorId: String
) {
    suspend fun merge() {
        try {
            // Only the network call runs on IO; the view updates below assume merge() itself is
            // called from a main-thread coroutine.
            val result = withContext(Dispatchers.IO) { mergeToken(token, survivorId) }
            // The activity can finish while the request is in flight, so the views are only
            // touched if it is still alive.
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.progressMerge.visibility = View.GONE
                // Three outcomes: success and merged, success but not merged (treated as the same
                // account, retry allowed), or not success (generic error).
                if (result.success) {
                    if (result.merged) {
                        // Merge succeeded
                        activity.binding.tvMergeResult.text = activity.getString(R.string.account_link_success)
                        activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorConnected))

                        ToastHelper.show(1, activity, activity.getString(R.string.account_link_success))

                        // Sync subscription state from the merge response
                        SubscriptionManager.getInstance(activity).applyMergeResult(
                            result.token,
                            result.survivorUserId,
                            result.accountSwitched,
                            result.user
                        )
                        SubscriptionManager.getInstance(activity).forceRefreshAll()
                        // Stays disabled after a merge so the same token is not submitted a second
                        // time; every other branch re-enables it.
                        activity.binding.btnMerge.isEnabled = false
                    } else {
                        // Same account - can retry
                        activity.binding.tvMergeResult.text = activity.getString(R.string.account_link_same_account)
                        activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorSwitching))
                        activity.binding.btnMerge.isEnabled = true
                    }
                    activity.binding.tvMergeResult.visibility = View.VISIBLE
                } else {
                    activity.binding.tvMergeResult.text = activity.getString(R.string.account_link_error)
                    activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorError))
                    activity.binding.tvMergeResult.visibility = View.VISIBLE
                    activity.binding.btnMerge.isEnabled = true
                }
            }
        } catch (e: Exception) {
            Log.e("AccountLink", "Merge failed", e)
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.progressMerge.visibility = View.GONE
                activity.binding.btnMerge.isEnabled = true

                // Use structured error code if available, fall back to string matching
                val errorCode = (e as? HttpException)?.errorCode
                val localizedError = ProxyProbe.getLinkErrorMessage(activity, errorCode)
                // A non-null localized message wins; the keyword checks run only when the error
                // code maps to nothing.
                val friendlyMessage = if (localizedError != null) {
                    localizedError
                } else {
                    val errMsg = e.message ?: ""
                    // The first matching keyword wins: a message "token expired or invalid" gives
                    // the expired text because "expired" is checked before "invalid"; a null
                    // message becomes "" and gives the generic error.
                    when {
                        errMsg.contains("expired", ignoreCase = true) -> activity.getString(R.string.account_link_error_expired)
                        errMsg.contains("affiliate", ignoreCase = true) -> activity.getString(R.string.account_link_error_affiliate)
                        errMsg.contains("same", ignoreCase = true) -> activity.getString(R.string.account_link_same_account)
                        errMsg.contains("invalid", ignoreCase = true)
                            || errMsg.contains("not found", ignoreCase = true) -> activity.getString(R.string.account_link_code_invalid)
                        errMsg.contains("frozen", ignoreCase = true) -> activity.getString(R.string.account_link_error_frozen)
                        errMsg.contains("already used", ignoreCase = true) -> activity.getString(R.string.account_link_error_used)
                        else -> activity.getString(R.string.account_link_error)
                    }
                }
                activity.binding.tvMergeResult.text = friendlyMessage
                activity.binding.tvMergeResult.setTextColor(activity.getColor(R.color.colorError))
                activity.binding.tvMergeResult.visibility = View.VISIBLE
            }
        }
    }
}

/** Authorizes the scanned merge token with this account's token; the server merges the two accounts. */
private suspend fun mergeToken(token: String, authToken: String) = authorizeQrTokenRequest(qrToken = token, authToken = authToken)
