/*
 * Handles the broadcast sent after a target is chosen in the app chooser. It reads the gift card
 * id, chosen component, language and sender name from the intent, and maps the chosen package to a
 * "telegram" or "system" channel. With a stored token, it keeps the broadcast alive with goAsync
 * and marks the share on the server on a shared IO coroutine scope, but only when no sender name
 * was passed. A returned card updates the local repository. Otherwise, and on API errors, the
 * repository is refreshed.
 */
package com.dalrinia.vpn.ui.gift

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.GiftCardShareResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.shareGiftCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fires after the user picks a target in the app chooser (CHOSEN_COMPONENT)
 * and marks the gift card as shared through that channel.
 */
class GiftShareChosenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or blank id ends the receive with no work done.
        val id = intent.getStringExtra("gift_card_id")?.takeIf { it.isNotBlank() } ?: return
        // API 33 and later use the typed overload; older versions use the deprecated one.
        val chosen =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            }
        // Only "en" and "ru" are supported; anything else falls back to "en".
        val lang = intent.getStringExtra("gift_card_lang")?.takeIf { it == "en" || it == "ru" } ?: "en"
        val senderName = intent.getStringExtra("gift_sender_name")?.takeIf { it.isNotBlank() }
        val channel =
            when {
                // The package name is matched without regard to case. A null chosen component
                // gives "system".
                chosen?.packageName?.contains("telegram", ignoreCase = true) == true -> "telegram"
                else -> "system"
            }
        // Without a non-blank token nothing is sent, and goAsync is never called.
        val token = SecureAuthStore.getToken()?.takeIf { it.isNotBlank() } ?: return
        val pending = goAsync()
        giftShareScope.launch {
            try {
                if (senderName == null) {
                    markShareWithoutName(token, id, channel, lang)
                }
            } finally {
                // This sits in finally so the pending broadcast is released even if the share work
                // throws.
                pending.finish()
            }
        }
    }

    private suspend fun markShareWithoutName(token: String, id: String, channel: String, lang: String) {
        try {
            val response: GiftCardShareResponse =
                ServiceAccountFallback.withServiceAccountFallback("gift-card-share") {
                    ApiService.shareGiftCard(id, listOf(channel), lang, null, null, token)
                }
            Asmo360AnalyticsApi.reportGiftResult("share")
            val card = response.card
            if (card != null) {
                GiftCardsRepository.update(card)
            } else {
                GiftCardsRepository.refresh()
            }
        } catch (e: Exception) {
            Asmo360AnalyticsApi.reportGiftResult("share", e)
            Log.w("GiftShareChosen", "share mark without name failed: " + e.message)
            // Only API exceptions trigger a refresh; any other failure is just reported and
            // logged.
            if (e is GiftCardApiException) GiftCardsRepository.refresh()
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling later ones on this shared scope.
         */
        private val giftShareScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
