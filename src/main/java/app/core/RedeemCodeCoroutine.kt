/*
 * Completes a link-opened login. It first probes the backend and, if the backend is unreachable,
 * waits for it. With no code it performs a QR login; otherwise it redeems the code. Either way,
 * any returned auth token is stored. Errors are gathered in one Result, and only a failure is
 * shown, as a toast on the main thread.
 */
package app.core

import android.content.Context
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.CodeRedeemResponse
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.qrLogin
import com.dalrinia.vpn.subscription.redeemCode
import com.dalrinia.vpn.ui.UrlSchemeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs in via QR or redeems a code, then hands the outcome to the main thread.
 */
class RedeemCodeCoroutine(
    private val activity: UrlSchemeActivity,
    private val codeStr: String?,
    private val deviceIdValue: String?,
    private val appContext: Context?,
) {
    suspend operator fun invoke() {
        // Probe the backend first; wait for it when it is unreachable.
        val initResult = RestrictedAreaProbe(activity.applicationContext, "redeem").probe()
        // waitForBackend runs only when the probe reports UNREACHABLE; any other probe result goes
        // straight to the request.
        if (initResult == DirectProbeResult.UNREACHABLE) {
            RestrictedAreaInit.waitForBackend(activity.applicationContext, "RedeemCode")
        }

        val outcome = runCatching {
            if (codeStr == null) {
                val qrRes: AuthResponse = ApiService.qrLogin(null, deviceIdValue)
                qrRes.token?.let { SubscriptionManager.getInstance(activity.applicationContext).updateAuthToken(it) }
            } else {
                // A null deviceIdValue is sent as an empty string here, while the QR path passes
                // it as null.
                val result: CodeRedeemResponse = ApiService.redeemCode(codeStr, deviceIdValue.orEmpty())
                if (!result.success) {
                    val msg = ProxyProbe.getErrorMessage(
                        R.string.toast_failure, appContext!!, result.code,
                        result.error, result.message, result.appStoreEndsAt
                    )
                    // A refusal from the server becomes an HttpException whose message is the
                    // localized text from getErrorMessage, so the toast below shows that text.
                    throw HttpException(0, msg, result.code)
                }
                result.token?.let { token ->
                    SubscriptionManager.getInstance(activity.applicationContext).updateAuthToken(token)
                }
            }
        }.map { }

        withContext(Dispatchers.Main) {
            // A failure without a message falls back to the generic failure string, and a null
            // appContext means no toast is shown.
            outcome.onFailure { e -> appContext?.let { ToastHelper.show(it, e.message ?: it.getString(R.string.toast_failure)) } }
        }
    }
}
