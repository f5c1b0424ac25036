/*
 * Runs the e-mail step of a sign-in sheet: it either links an e-mail and password to the current
 * session or logs in with them, then turns each failure into sheet feedback. Linking needs a
 * stored auth token; without one the sheet shows a session-expired toast and closes. An HTTP 409
 * that names EMAIL_TAKEN opens a confirm dialog whose positive button gets the e-mail, password
 * and token, and other HTTP errors become toasts chosen by status code. Cancellation is rethrown,
 * I/O failures show a retry screen that calls submitEmailLogin again, and any other exception
 * becomes a toast.
 */
package app.core

import com.dalrinia.vpn.site.R
import androidx.appcompat.app.AlertDialog.Builder as DialogBuilder
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.loginWithEmailRequest
import com.dalrinia.vpn.ui.Asmo360IdSheet
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignInCoroutine(sheet: Asmo360IdSheet, email: String, password: String) {
    // The token is read before the try, so a failure here is not handled by the catch blocks
    // below; in login mode it is passed on even when null.
    val token = SubscriptionManager.getInstance(sheet.requireContext()).getAuthToken()
    try {
        if (sheet.linkMode) {
            if (token == null) {
                sheet.setLoading(false)
                ToastHelper.makeText(1, sheet.requireContext(), sheet.getString(R.string.auth_session_expired)).show()
                sheet.dismiss()
                return
            }
            // The link request runs on the IO dispatcher and must finish before the subscriptions
            // are refreshed on the caller's context.
            withContext(Dispatchers.IO) { ApiService.linkEmail(token, email, password) }
            sheet.completeAndRefreshSubscriptions()
        } else {
            val result = sheet.runAuthFlow { loginWithEmailRequest(email, password, token, false) }
            // A null result from runAuthFlow is treated as a failure that offers a retry rather
            // than as an error toast.
            if (result == null) {
                sheet.setLoading(false)
                sheet.showInitError { sheet.submitEmailLogin() }
            } else {
                sheet.deliverAuthResponse(result)
            }
        }
    } catch (e: HttpException) {
        // A 409 caused by an already registered e-mail asks the user to link that account instead
        val conflictHandled = e.code != 409 || !(e.errorCode == "EMAIL_TAKEN" || (e.message ?: "").contains("EMAIL_TAKEN", false))
        // conflictHandled is false only when the status is 409 and either errorCode is EMAIL_TAKEN
        // or the message contains it, matched case-sensitively. For example, a 409 with errorCode
        // EMAIL_TAKEN opens the dialog, while a 401 skips to the toast branch.
        if (!conflictHandled) {
            sheet.setLoading(false)
            DialogBuilder(sheet.requireContext())
                .setTitle(R.string.account_link_confirm_title)
                .setMessage(R.string.account_link_confirm_message)
                .setPositiveButton(R.string.account_link_confirm_yes, LinkConfirmClickListener(sheet, email, password, token))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show()
        } else {
            sheet.setLoading(false)
            // A 409 maps known markers in the message to localized strings and otherwise shows the
            // raw server text unless it is blank. A 401 always uses the wrong-login string.
            val msg = when (e.code) {
                409 -> {
                    val raw = e.message ?: ""
                    when {
                        raw.contains("NO_PASSWORD_SET", false) -> sheet.getString(R.string.auth_asmoid_no_password_set)
                        raw.contains("EMAIL_ALREADY_SET", false) -> sheet.getString(R.string.auth_asmoid_email_already_set)
                        raw.isBlank() -> sheet.getString(R.string.auth_generic_error)
                        else -> raw
                    }
                }
                401 -> sheet.getString(R.string.auth_asmoid_login_wrong)
                else -> e.message ?: sheet.getString(R.string.auth_generic_error)
            }
            ToastHelper.makeText(1, sheet.requireContext(), msg).show()
        }
    } catch (e: CancellationException) {
        // This rethrow must stay ahead of the Exception catch, which would otherwise swallow
        // coroutine cancellation.
        throw e
    } catch (e: Exception) {
        sheet.setLoading(false)
        // Network I/O failures get the retry screen, while other errors show their message or a
        // generic fallback.
        if (e is IOException) {
            sheet.showInitError { sheet.submitEmailLogin() }
        } else {
            val message = e.message ?: sheet.getString(R.string.auth_generic_error)
            ToastHelper.makeText(1, sheet.requireContext(), message).show()
        }
    }
}
