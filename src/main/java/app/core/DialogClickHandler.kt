/*
 * Acts as one click listener for several dialogs, where kind chooses the action and fixes how
 * primary and secondary are cast, so a mismatched pair throws ClassCastException on click. Kind 0
 * opens an update download link, 1 removes a device, 2 copies an error text to the clipboard, and
 * any other value validates and redeems a referral code. The clicked button index is not
 * consulted.
 */
package app.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiDeviceInfo
import com.dalrinia.vpn.subscription.AppUpdateResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.CheckUpdateActivity
import com.dalrinia.vpn.ui.DevicesActivity
import com.dalrinia.vpn.ui.UrlSchemeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class DialogClickHandler(
    private val primary: Any,
    private val kind: Int,
    private val secondary: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val res = primary as AppUpdateResponse
                val activity = secondary as CheckUpdateActivity
                // With no download URL in the response the click does nothing.
                res.downloadUrl?.let { 
                    BrowserLauncher.openUrl(activity, it)
                }
            }
            1 -> {
                val target = secondary as ApiDeviceInfo
                val activity = primary as DevicesActivity
                // Without a stored auth token the click returns before the progress bar is shown.
                val token = SubscriptionManager.getInstance(activity).getAuthToken() ?: return
                activity.binding.progressBar.visibility = View.VISIBLE
                // The removal runs in the activity's lifecycle scope, so it is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch { CoroutineTask().removeDevice(activity, token, target) }
            }
            2 -> {
                val msg = secondary as String
                val ctx = primary as Context
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("restore-error", msg))
                Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val referralCodeReceived = secondary as String
                val activity = primary as UrlSchemeActivity

                // For example " ab-cd-2345 " becomes "ABCD2345": eight characters, all from the
                // allowed set, so it is valid.
                val normalized = referralCodeReceived.trim().uppercase().replace("-", "")
                val valid = normalized.isNotEmpty() && normalized.length in 6..16 &&
                    normalized.all { it in "ABCDEFGHJKMNPQRSTUVWXYZ23456789" }

                if (valid) {
                    val token = SecureAuthStore.getToken()
                    val appCtx = activity.applicationContext
                    // This scope is not tied to the activity, so redemption keeps running after
                    // launchHome below moves away from it.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        RedeemCodeCoroutine(activity, normalized, token, appCtx)()
                    }
                    activity.launchHome()
                } else {
                    ToastHelper.show(activity, R.string.toast_failure)
                    activity.launchHome()
                }
            }
        }
    }
}
