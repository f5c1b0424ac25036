/*
 * Signs in through qrLogin, or in link mode calls the authorize request with the stored auth token
 * and applies its merge result to SubscriptionManager. Every error path except cancellation clears
 * the sheet's loading state before showing a toast or an error action.
 */
package app.core

import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.authorizeQrTokenRequest
import com.dalrinia.vpn.subscription.qrLogin
import com.dalrinia.vpn.ui.Asmo360IdSheet

/**
 * Signs in with an Dalrinia ID code, or in link mode merges the code's
 * account into the signed-in one; failures are reported on the sheet.
 */
internal suspend fun authenticateAsmoId(sheet: Asmo360IdSheet, code: String, email: String) {
    try {
        if (!sheet.linkMode) {
            val result = sheet.runAuthFlow { ApiService.qrLogin(null, code) }
            if (result == null) {
                sheet.setLoading(false)
                // A null result means the auth flow produced no response; this case passes action
                // code 0, while I/O failures below pass 1.
                sheet.showInitError(IdSheetAction(sheet, email, code, 0))
            } else {
                sheet.deliverAuthResponse(result)
            }
        } else {
            val store = sheet.requireContext().let {
                com.dalrinia.vpn.subscription.SubscriptionManager.getInstance(it)
            }
            val token = store.getAuthToken()
            // Without a stored token there is no signed-in account to merge into, so the sheet is
            // dismissed after the toast.
            if (token == null) {
                sheet.setLoading(false)
                ToastHelper.showToast(1, sheet.requireContext(), sheet.getString(R.string.auth_session_expired))
                sheet.dismiss()
            } else {
                // The request runs on the IO dispatcher; its token, survivor user ID, switch flag
                // and user are then applied before the sheet refreshes subscriptions.
                val linkResult = kotlinx.coroutines.withContext(
                    kotlinx.coroutines.Dispatchers.IO,
                ) { authorizeQrTokenRequest(shortCode = code, authToken = token) }
                sheet.requireContext().let {
                    com.dalrinia.vpn.subscription.SubscriptionManager.getInstance(it)
                }.applyMergeResult(linkResult.token, linkResult.survivorUserId, linkResult.accountSwitched, linkResult.user)
                sheet.completeAndRefreshSubscriptions()
            }
        }
    } catch (e: com.dalrinia.vpn.subscription.HttpException) {
        sheet.setLoading(false)
        // 401 and 404 share the unknown-code message, 409 gives the conflict message and 410 the
        // expired one; any other status, such as 500, shows the exception's message or else the
        // generic error.
        val msg = when (e.code) {
            401 -> sheet.getString(R.string.auth_asmoid_code_unknown)
            404 -> sheet.getString(R.string.auth_asmoid_code_unknown)
            409 -> sheet.getString(R.string.auth_asmoid_code_conflict)
            410 -> sheet.getString(R.string.auth_asmoid_code_expired)
            else -> e.message ?: sheet.getString(R.string.auth_generic_error)
        }
        ToastHelper.showToast(1, sheet.requireContext(), msg)
    } catch (e: java.util.concurrent.CancellationException) {
        // Rethrown so that the catch-all below does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        sheet.setLoading(false)
        if (e is java.io.IOException) {
            sheet.showInitError(IdSheetAction(sheet, email, code, 1))
        } else {
            ToastHelper.showToast(1, sheet.requireContext(), e.message ?: sheet.getString(R.string.auth_generic_error))
        }
    }
}
