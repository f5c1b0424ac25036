/*
 * Routes an activity result to a handler chosen by kind, and casts target and the result to the
 * types that kind expects. Kind 0 and any kind outside 0 to 3 handle VPN permission results. Kind
 * 3 handles a notification permission, kind 2 passes a Boolean to a callback, and kind 1 hands off
 * to the QR scanner.
 */
package app.core

import android.app.Activity

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.ConnectOutcomeTracker
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.InitSetupActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.VpnFragment

import io.github.g00fy2.quickie.QRScannerActivity

/**
 * kind must match the type of target for its branch; a mismatch throws ClassCastException when the
 * result arrives, not when the dispatcher is built.
 */
class ActivityResultDispatcher(val target: Any, val kind: Int) : ActivityResultCallback2 {
    override fun onActivityResult(r: Any?) {
        when (kind) {
            0 -> (target as InitSetupActivity).let { a -> r.let { result ->
                val act = a; val granted = (result as LaunchResult).resultCode == Activity.RESULT_OK
                // The grant counts only when resultCode is RESULT_OK; consentJob, if present, is
                // completed with that flag so whatever awaits it resumes.
                AnalyticsLogger.logPermissionGrant("vpn", granted); act.consentJob?.complete(granted)
            } }
            1 -> QRScannerActivity.handleResult(target as QRScannerActivity, r as LaunchResult)
            2 -> (target as BooleanCallback).let { cb -> r.let { ok -> cb(ok as Boolean) } }
            3 -> (target as SimpleConnectActivity).let { a -> r.let { granted ->
                if (!(granted as Boolean)) ToastHelper.showToast(a, R.string.toast_permission_denied_notification)
            } }
            else -> (target as VpnFragment).let { f -> r.let { result ->
                val r2 = result as LaunchResult
                if (r2.resultCode == Activity.RESULT_OK) {
                    // Both branches do nothing when the fragment has no context, so a detached
                    // fragment neither starts the VPN nor records any outcome.
                    f.context?.let { ctx ->
                        Asmo360AnalyticsApi.reportStageAsync(ctx, "vpn_permission_granted")
                        // user agreed - clear the decline marker
                        MmkvManager.encodeSettings("telemetry_vpn_consent_declined", false)
                        f.vpnHandler.startVpn(ctx)
                    }
                } else {
                    f.context?.let { ctx ->
                        Asmo360AnalyticsApi.reportStageAsync(ctx, "vpn_permission_denied")
                        // explicit decline -> marker
                        MmkvManager.encodeSettings("telemetry_vpn_consent_declined", true)
                        // The OS denied VPN permission (or the user canceled), so nothing entered the
                        // tunnel: record the attempt as an OS block.
                        ConnectOutcomeTracker.onFailure(ctx, "os_denied", "tunnel")
                    }
                }
            } }
        }
    }
}
