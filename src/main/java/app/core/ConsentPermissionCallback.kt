/*
 * Handles consent-gate results by kind: 0 takes the VPN permission ActivityResult, and any other
 * kind takes the push permission Boolean; each outcome is reported before the UI reacts.
 */
package app.core

import android.app.Activity
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.ui.VpnConsentGateActivity

class ConsentPermissionCallback(val activity: VpnConsentGateActivity, val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(r: Any?) {
        when (kind) {
            0 -> (activity).let { a -> r.let { result ->
                if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                    Asmo360AnalyticsApi.reportCritical("vpn_permission", state = "create", result = "granted")
                    // Only RESULT_OK counts as granted; any other code, such as a cancel, takes
                    // the denied branch.
                    a.proceedAfterVpnPermission()
                } else {
                    // Show the denied notice and let the user agree again.
                    Asmo360AnalyticsApi.reportCritical("vpn_permission", state = "create", result = "denied")
                    a.tvDenied.visibility = View.VISIBLE
                    a.btnAgree.isEnabled = true
                }
            } }
            else -> (activity).let { a -> r.let { push ->
                Asmo360AnalyticsApi.reportCritical("push_permission",
                    result = if (push as Boolean) "granted" else "denied")
                // A push denial does not block the gate: either answer hides the veil and finishes
                // with RESULT_OK.
                a.veil.visibility = View.GONE
                Asmo360AnalyticsApi.reportCritical("permissions_gate_done", state = "vpn_ok")
                a.setResult(Activity.RESULT_OK)
                a.finish()
            } }
        }
    }
}
