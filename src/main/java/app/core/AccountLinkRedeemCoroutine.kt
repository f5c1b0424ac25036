package app.core

import android.util.Log
import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.AccountLinkActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Views are touched after withContext returns to the caller's dispatcher, so this must be launched
 * from the main thread.
 */
internal suspend fun accountLinkRedeemCoroutine(activity: AccountLinkActivity, code: String, source: String) {
    try {
        // The redeem request runs on the IO dispatcher
        val result = withContext(Dispatchers.IO) {
            MergeHelper.mergeCode(
                code = code,
                source = source
            )
        }

        // The activity may have closed while the request ran; no views are touched after that.
        if (activity.isFinishing || activity.isDestroyed) return

        activity.binding.u.visibility = View.GONE

        if (result.success) {
            val sm = SubscriptionManager.getInstance(activity)
            val changed = sm.applyMergeResult(
                newJwt = result.token,
                newUserId = result.survivorUserId,
                accountSwitched = result.accountSwitched,
                user = result.user
            )

            // Whether or not applyMergeResult reports a change, the same success text and toast
            // are shown, all subscriptions are refreshed, and i stays disabled.
            if (changed) {
                activity.binding.z.text = activity.getString(R.string.account_link_success)
                activity.binding.z.setTextColor(activity.getColor(R.color.colorConnected))
                activity.binding.z.visibility = View.VISIBLE
                ToastHelper.makeToast(1, activity, activity.getString(R.string.account_link_success)).show()
                
                SubscriptionManager.getInstance(activity).forceRefreshAll()
                activity.binding.i.isEnabled = false // Disabled as we finished redeem
            } else {
                activity.binding.z.text = activity.getString(R.string.account_link_success)
                activity.binding.z.setTextColor(activity.getColor(R.color.colorConnected))
                activity.binding.z.visibility = View.VISIBLE
                ToastHelper.makeToast(1, activity, activity.getString(R.string.account_link_success)).show()
                SubscriptionManager.getInstance(activity).forceRefreshAll()
                activity.binding.i.isEnabled = false
            }
        } else {
            // Re-enabled so the same code can be submitted again after a rejected redeem.
            activity.binding.i.isEnabled = true
            val errorMessage = ProxyProbe.getErrorMessageWithFlags(
                flags = 16,
                activity = activity,
                code = result.code,
                error = result.error,
                msg = result.message,
                appStoreEndsAt = result.appStoreEndsAt
            )
            activity.binding.z.text = errorMessage
            activity.binding.z.setTextColor(activity.getColor(R.color.colorError))
            activity.binding.z.visibility = View.VISIBLE
        }
    } catch (e: Exception) {
        // Covers failures from the request and from applyMergeResult alike, and rechecks that the
        // activity still exists before touching views.
        Log.e("AccountLink", "Account-link redeem failed", e)
        if (activity.isFinishing || activity.isDestroyed) return
        
        activity.binding.u.visibility = View.GONE
        activity.binding.i.isEnabled = true
        activity.binding.z.text = activity.getString(R.string.account_link_error)
        activity.binding.z.setTextColor(activity.getColor(R.color.colorError))
        activity.binding.z.visibility = View.VISIBLE
    }
}
