package com.dalrinia.vpn.ui

import android.view.View
import app.core.accountLinkRedeemCoroutine
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getUserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Server calls of the account-link screen; both run on IO and update the screen afterwards. */
object AccountLinkApi {
    /** Loads which sign-ins the account has and shows the Google, ID and Telegram rows. Failures keep the rows as they are. */
    suspend fun refreshGoogleLink(activity: AccountLinkActivity, token: String) {
        val profile = try {
            withContext(Dispatchers.IO) { ApiService.getUserProfile(token) }
        } catch (e: Exception) {
            android.util.Log.w("AccountLink", "profile load failed: ${e.message}")
            return
        }
        if (!profile.success || activity.isFinishing || activity.isDestroyed) return
        val b = activity.binding
        val notLinked = activity.getString(R.string.account_link_not_linked)
        b.tvGoogleEmail.text = "Google: ${if (profile.hasGoogle) profile.googleEmail ?: "" else notLinked}"
        b.ivGoogleCheck.visibility = if (profile.hasGoogle) View.VISIBLE else View.GONE
        b.btnLinkGoogle.visibility = if (profile.hasGoogle) View.GONE else View.VISIBLE
        val email = profile.email?.takeIf { profile.hasEmailAuth && profile.emailIsPlaceholder != true }
        b.tvAsmoIdEmail.text = email ?: notLinked
        b.ivAsmoIdCheck.visibility = if (email != null) View.VISIBLE else View.GONE
        b.btnLinkAsmoId.visibility = if (email != null) View.GONE else View.VISIBLE
        b.tvTelegramStatus.text = if (profile.hasTelegram) profile.telegramUsername?.let { "@$it" } ?: profile.telegramName.orEmpty() else notLinked
        b.ivTelegramCheck.visibility = if (profile.hasTelegram) View.VISIBLE else View.GONE
        b.btnLinkTelegram.visibility = if (profile.hasTelegram) View.GONE else View.VISIBLE
    }

    /** Redeems a link code typed or scanned on this device; the result is shown under the merge button. */
    suspend fun redeemMergeCode(activity: AccountLinkActivity, token: String, code: String) =
        accountLinkRedeemCoroutine(activity, code, token)
}
