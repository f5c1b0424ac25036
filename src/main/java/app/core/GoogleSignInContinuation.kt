/*
 * Runs one of two suspend tasks for the auth activity, chosen by kind: 0 performs Google sign-in
 * and routes its outcome, and any other value retries a pending push registration. On success,
 * when the activity has no Google id yet and the picked email matches the stored email ignoring
 * case, it reads the "exp" claim from the stored token's payload segment. If more than an hour
 * remains, it restores the stored session and relaunches the splash screen as a fresh task without
 * contacting the server. Otherwise it starts initial setup or authenticates the device with the
 * new id token. Cancellation and failure clear the loading state and report an analytics event.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.PushNotificationManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.AsmoAuthActivity
import com.dalrinia.vpn.ui.SplashActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the suspend function type lets an instance be passed directly wherever a suspend
 * CoroutineScope block is expected; the scope argument itself is never read.
 */
class GoogleSignInContinuation(
    val activity: AsmoAuthActivity,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (this.kind) {
            // 0 => Google sign-in flow
            0 -> {
                val res = GoogleSignInHelper.signIn(this.activity)
                when (res) {
                    is SignInSuccess -> {
                        val email = res.email
                        // The stored-session shortcut is tried only when hasGoogleId is false; a
                        // null or blank email skips to the setup branch below.
                        if (!this.activity.hasGoogleId && email != null && !email.isBlank()) {
                            val authStore = SecureAuthStore
                            val token = authStore.getToken()
                            // A missing or blank stored token leaves nothing to restore, so
                            // control falls through to startInitSetup.
                            if (token != null && !token.isBlank()) {
                                val cachedEmail = authStore.getUserEmail()
                                if (cachedEmail != null && !cachedEmail.isBlank()
                                    && email.equals(cachedEmail, true)
                                ) {
                                    // Restore the cached session only while the cached token
                                    // stays valid for more than another hour.
                                    val nowSec = System.currentTimeMillis() / 1000L
                                    // The token is split on dots and only the second segment is
                                    // read; fewer than two segments or an empty one leaves expSec
                                    // null, which counts as expired.
                                    val parts = token.split('.')
                                    var expSec: Long? = null
                                    if (parts.size >= 2 && parts[1].length != 0) {
                                        try {
                                            // token payload: URL-safe Base64, no padding, no line breaks
                                            val decoded = Base64.decode(parts[1], 11)
                                            val payloadJson = String(decoded, Charsets.UTF_8)
                                            // The regex takes the first "exp" number in the
                                            // decoded JSON text; digits too large for a Long make
                                            // toLongOrNull return null, which also counts as
                                            // expired.
                                            val match = AuthTokenPatterns.EXPIRY.find(payloadJson)
                                            if (match != null) {
                                                val expRaw = match.groupValues[1]
                                                expSec = expRaw.toLongOrNull()
                                            }
                                        } catch (e: IllegalArgumentException) {
                                            // malformed token — treat as expired
                                        }
                                    }
                                    // Example: with nowSec 1,000,000 an exp of 1,003,601 restores
                                    // (1,000,001 > 1,000,000), while 1,003,600 does not, so a
                                    // token with exactly one hour left goes to the server.
                                    if (expSec != null && expSec - 3600L > nowSec) {
                                        android.util.Log.w(
                                            "AsmoAuthActivity",
                                            "R3-fix: Google picker matched cached email — instant restore, skip /auth/google",
                                        )
                                        val subMgr = SubscriptionManager.Companion
                                            .getInstance(this.activity)
                                        subMgr.restoreCachedSession()
                                        val intent = Intent(
                                            this.activity, SplashActivity::class.java,
                                        )
                                        // Clearing the task removes this auth screen and
                                        // everything beneath it, so back does not return to
                                        // sign-in; RESULT_OK is still set before finishing for any
                                        // caller awaiting a result.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        this.activity.startActivity(intent)
                                        this.activity.setResult(Activity.RESULT_OK)
                                        this.activity.finish()
                                        return
                                    } else {
                                        // After reporting the expiry, control continues to the
                                        // hasGoogleId check below, which is false on this path, so
                                        // it ends in startInitSetup.
                                        android.util.Log.w(
                                            "AsmoAuthActivity",
                                            "Google picker matched cached email, but the cached token is expired — /auth/google",
                                        )
                                        Asmo360AnalyticsApi.reportInteraction(
                                            "auth_result",
                                            "google",
                                            "failed",
                                            "token_expired_instant_restore",
                                        )
                                    }
                                }
                            }
                        }
                        // Without a Google id the new token goes to initial setup under the
                        // "google" provider; with one, the device authenticates directly using the
                        // same token.
                        if (!this.activity.hasGoogleId) {
                            this.activity.setLoading(false)
                            this.activity.startInitSetup("google", res.idToken)
                            return
                        }
                        val idToken = res.idToken
                        AsmoAuthActivity.authDeviceWithRetry(this.activity, idToken)
                        return
                    }
                    is SignInCancelled -> {
                        this.activity.setLoading(false)
                        Asmo360AnalyticsApi.reportInteraction(
                            "auth_result",
                            "google",
                            "cancelled",
                        )
                        return
                    }
                    is SignInFailure -> {
                        // Only the analytics event is cut to 80 characters; the toast shows the
                        // full message, or the localized fallback when the message is blank.
                        this.activity.setLoading(false)
                        val errMsg = res.message
                        Asmo360AnalyticsApi.reportInteraction(
                            "auth_result",
                            "google",
                            "failed",
                            errMsg.take(80),
                        )
                        val display = if (errMsg.isBlank()) {
                            this.activity.getString(R.string.auth_google_error)
                        } else {
                            errMsg
                        }
                        ToastHelper.show(1, this.activity, display)
                        return
                    }
                }
            }
            // else => retry a pending push registration
            else -> {
                // Any exception from the retry is logged and swallowed, so a push-registration
                // problem never breaks the flow that follows authentication.
                try {
                    val pushMgr = PushNotificationManager
                    val appContext = this.activity.getApplicationContext()
                    pushMgr.retryRegistrationIfPending(appContext)
                } catch (e: Exception) {
                    LogHelper.logWithDetail("retryRegistrationIfPending after auth failed (non-fatal): ", e.message, "AsmoAuthActivity")
                }
            }
        }
    }
}

/** Parts of the auth token's JSON payload. */
internal object AuthTokenPatterns {
    /** The "exp" claim, in seconds since the epoch. */
    val EXPIRY = Regex("\"exp\"\\s*:\\s*(\\d+)")
}
