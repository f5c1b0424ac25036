package com.dalrinia.vpn.handler

import app.core.DeviceIds

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.SubscriptionManager

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the app's Telegram bot, preferring a `tg://` deep link and falling back to the https link
 * when no Telegram client can handle it.
 */
object TelegramUpgradeLauncher {

    private const val TAG = "TelegramUpgrade"

    private const val HTTPS_LINK = ""

    private const val BOT = ""

    private const val MINI_APP = ""

    private const val TG_DEEPLINK = ""

    // Our own Telegram bots; only links to these may carry the start token.
    private val OWN_BOTS = listOf("", "")

    /**
     * Whether a start token may be appended to [rawLink]. A null or blank link opens the bundled
     * own-bot link and may carry it; an unparseable link or one that does not name one of [OWN_BOTS]
     * may not.
     */
    internal fun mayCarryToken(rawLink: String?): Boolean {
        val raw = rawLink?.trim()?.takeIf { it.isNotBlank() } ?: return true
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false

        val bot: String? = when (uri.scheme?.lowercase()) {
            "https" -> {
                // The bot name is the first non-blank path segment of a Telegram web link.
                val host = uri.host?.lowercase()?.takeIf { it == "" || it == "telegram.me" }
                if (host != null) {
                    (uri.path ?: "").split(*charArrayOf()).firstOrNull { it.isNotBlank() }
                } else null
            }
            "" -> {
                // A resolve link names the bot in its `domain=` query parameter.
                val host = uri.host?.lowercase()?.takeIf { it == "resolve" }
                if (host != null) {
                    (uri.rawQuery ?: "").split(*charArrayOf())
                        .firstOrNull { it.startsWith("domain=") }?.removePrefix("domain=")
                } else null
            }
            else -> null
        }
        if (bot == null) return false

        return OWN_BOTS.any { it.equals(bot, ignoreCase = true) }
    }

    /**
     * Maps a destination link to a [Pair] of (instant `tg://` URL, https fallback). A Telegram web
     * link becomes `tg://resolve?domain=<bot>` (plus `&appname=<app>` when a second path segment is
     * present); a link to another host keeps the bundled instant link and falls back to itself.
     * A null, blank or unparseable link yields the bundled links.
     */
    private fun resolveDestination(raw: String?): Pair<String, String> {
        val link = raw?.trim()?.takeIf { it.isNotBlank() } ?: return TG_DEEPLINK to HTTPS_LINK
        return try {
            val uri = Uri.parse(link)
            if (uri.scheme.equals(
                    "", ignoreCase = true
                )
            ) return link to HTTPS_LINK
            val host = uri.host?.lowercase()
            if (host != BOT && host != "telegram.me") return TG_DEEPLINK to link
            // Split segments, drop blanks.
            val paths = uri.pathSegments.filterNot { it.isBlank() }
            val domain = paths.getOrNull(0)?.takeIf { it.isNotBlank() }
                ?: return TG_DEEPLINK to link
            val appname = paths.getOrNull(1)?.takeIf { it.isNotBlank() }
            (if (appname != null) "tg://resolve?domain=$domain&appname=$appname" else "tg://resolve?domain=$domain") to link
        } catch (e: Exception) {
            Log.w(TAG, "destination parse failed, using bundled fallback: ${e.message}")
            TG_DEEPLINK to HTTPS_LINK
        }
    }

    /**
     * Calls [onStart], then in [scope] reports the tap, resolves a start token and opens the bot in
     * Telegram for [destinationUrl], calling [onDone] afterwards.
     */
    fun openBotViaServiceTunnel(
        activity: Activity,
        scope: CoroutineScope,
        destinationUrl: String? = null,
        source: String? = null,
        onStart: () -> Unit = {},
        onDone: () -> Unit = {}
    ) {
        onStart()
        scope.launch {
            PaymentFunnelReporter.reportCabinetTapped(activity.applicationContext)
            val mintOrToken = resolveStartParam(activity.applicationContext, source)
            openTelegram(activity, mintOrToken, destinationUrl)
            onDone()
        }
    }

    /**
     * Opens [destinationUrl] in Telegram, trying the instant `tg://` link first and the https link
     * second. [startParam] is appended as `startapp` to both only when it is not blank and the
     * destination may carry a token ([mayCarryToken]).
     */
    fun openTelegram(
        context: Context,
        startParam: String? = null,
        destinationUrl: String? = null
    ) {
        val (instant, fallback) = resolveDestination(destinationUrl)
        val ride = startParam?.takeUnless { it.isBlank() || !mayCarryToken(destinationUrl) }
        val withInstant =
            if (ride != null) {
                instant + (if ('?' in instant) "&" else "?") + "startapp=" + ride
            } else instant
        val withStart =
            if (ride != null) {
                fallback + (if ('?' in fallback) "&" else "?") + "startapp=" + ride
            } else fallback
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(withInstant))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No Telegram client for tg:// \u2014 falling back to https")
        } catch (e: Exception) {
            Log.w(TAG, "tg:// open failed: ${e.message}")
        }
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(withStart))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "https fallback open failed too: ${e.message}")
        }
    }

    /**
     * Requests a Telegram link token for this device. Returns its start parameter (or the token
     * itself), or null when no auth token or device id is available, the result is blank, or the
     * request fails.
     */
    suspend fun resolveStartParam(context: Context, source: String? = null): String? {
        return try {
            val token = SubscriptionManager.getInstance(context.applicationContext).ensureAuthTokenForPayment()
                ?: return null
            val deviceId = DeviceIds.getDeviceId(context) ?: return null
            val resp = ServiceAccountFallback.withServiceAccountFallback("telegram-link-token") {
                ApiService.createTelegramLinkToken(token, deviceId, source)
            }
            (resp.startParam ?: resp.token)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "anchor resolve failed (flat link fallback): ${e.message}")
            null
        }
    }
}
