/*
 * Links a Google account to the current session by sending the Google ID token, device id and
 * stored bearer token to the backend on the IO dispatcher, then passes the response to the
 * activity. On failure it clears the loading state and shows an error toast.
 */
package app.core

import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.ui.AsmoAuthActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun linkGoogleAccount(activity: AsmoAuthActivity, googleIdToken: String, accountEmail: String) {
    try {
        val response: AuthResponse = withContext(Dispatchers.IO) {
            ApiService.authGoogle(
                googleIdToken,
                deviceId = DeviceIds.deviceId(activity),
                // Linking sends the current session's token, as the sign-in screen does.
                bearerToken = com.dalrinia.vpn.subscription.SecureAuthStore.getToken()
            )
        }

        ToastHelper2.successToast(1, activity, activity.getString(R.string.account_link_success)).show()

        activity.handleAuthResponse(response)
    } catch (e: HttpException) {
        activity.setLoading(false)
        // Two backend error codes get their own messages; any other code shows the exception
        // message, or the generic Google error if it has none.
        val msg = when (e.errorCode) {
            "MERGE_AFFILIATE_CONFLICT" -> activity.getString(R.string.account_link_error_affiliate)
            "MERGE_BLOCKED" -> activity.getString(R.string.account_link_error_frozen)
            else -> e.message ?: activity.getString(R.string.auth_google_error)
        }
        ToastHelper2.errorToast(1, activity, msg).show()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught by the generic
        // Exception branch below.
        throw e
    } catch (e: Exception) {
        activity.setLoading(false)
        ToastHelper2.errorToast(1, activity, e.message ?: activity.getString(R.string.auth_google_error)).show()
    }
}
