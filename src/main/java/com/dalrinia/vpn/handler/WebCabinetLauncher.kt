package com.dalrinia.vpn.handler

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import app.core.ApiEndpoints
import app.core.BrowserLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.SubscriptionManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Routes site-cabinet entry points through one authenticated-link flow:
 * generate a sign-in link, then open it in a Custom Tab.
 *
 * On any failure (no token, network error, empty link) it degrades to simply
 * opening the provided [fallbackUrl] if present, otherwise to an error toast.
 */
object WebCabinetLauncher {

    private const val TAG = "WebCabinetLauncher"

    /**
     * Direct partner-account mode: entry points open the partner account page
     * without the auth-link handshake. Disabled in this build.
     */
    internal fun isZeno(): Boolean = false
    private const val ZENO_SITE = "https://partner-site.example/account/"

    /**
     * Accept a generated sign-in link only when it is https and its host is
     * the service's own domain or one of its subdomains.
     */
    internal fun isOurSignInLink(url: String): Boolean {
        val uri = try {
            url.toUri()
        } catch (e: Exception) {
            return false
        }
        // URIs without a host, such as relative or opaque ones, are rejected.
        val host = uri.host?.lowercase() ?: return false
        // The service's own site, through the api.base.url setting (ApiEndpoints) when it is set.
        val site = ApiEndpoints.hostUrl("https://vpn-site.example").toUri()
        // The leading dot in the suffix check accepts "a.vpn-site.example" and rejects look-alikes
        // such as "evilvpn-site.example".
        return uri.scheme.equals(site.scheme, ignoreCase = true) &&
                (host == site.host || host.endsWith("." + site.host))
    }

    /**
     * Open [url] in a Custom Tab; degrades to a plain ACTION_VIEW intent when
     * the Custom Tab can't be launched, and to an error toast when nothing
     * handles the link.
     */
    internal fun openExternal(activity: Activity, url: String) {
        val uri = url.toUri()
        try {
            val builder = CustomTabsIntent.Builder()
            builder.setShowTitle(true)
            val cti = builder.build()
            cti.intent.data = uri
            // When no Custom Tab handler resolves, execution falls through to the plain
            // ACTION_VIEW intent below.
            if (cti.intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(cti.intent)
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "CustomTabs launch failed, falling back to ACTION_VIEW", e)
        }
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, R.string.cabinet_link_error, Toast.LENGTH_LONG).show()
        }
    }

    private val CABINET_LANGS = setOf("en", "ru", "hy", "de", "fr", "es", "it")

    /**
     * Append the android mark + cabinet language to a cabinet URL. [appLang]
     * defaults to the language of the app locale (or the current locale when
     * no app locale is set) and is mapped through [cabinetLang].
     */
    fun withAppMark(
        url: String,
        appLang: String = AppCompatDelegate.getApplicationLocales().let { locales ->
            (if (locales.isEmpty) null else locales.get(0)) ?: BrowserLauncher.currentLocale()
        }.language.lowercase(Locale.ROOT),
    ): String = url.toUri().buildUpon()
        .appendQueryParameter("from", "android")
        .appendQueryParameter("lang", cabinetLang(appLang))
        .build()
        .toString()

    /** The app BCP-47 language ('hy-*' → 'hy') as a cabinet lang code if supported, else en. */
    fun cabinetLang(appLang: String): String {
        // "hy-AM" becomes "hy". "pt-BR" becomes "pt", which is unsupported, so it maps to "en".
        val code = appLang.substringBefore('-').lowercase()
        return if (code in CABINET_LANGS) code else "en"
    }

    @Volatile
    private var inFlight = false

    /** The onDone of each call dropped while a link was being generated, run once that attempt settles. */
    private val dropped = mutableListOf<() -> Unit>()

    /**
     * Generate an auth link (with optional [source]/[to] params) and open it.
     *
     * [fallbackUrl] is opened when no link could be generated. [onDone] runs
     * once the attempt settles (success or failure) so callers can reset their
     * busy-state.
     */
    fun open(
        activity: Activity,
        scope: CoroutineScope,
        source: String? = null,
        to: String? = null,
        fallbackUrl: String? = null,
        onDone: () -> Unit = {},
    ) {
        // A second call while a link is still being generated is dropped here; its onDone runs
        // when the attempt in flight settles, so that caller's busy-state is reset as well.
        if (inFlight) {
            dropped += onDone
            return
        }
        inFlight = true
        scope.launch {
            try {
                val sm = SubscriptionManager.getInstance(activity.applicationContext)
                // Partner mode without a token opens the bare account page
                // instead of generating a link.
                if (isZeno() && sm.getAuthToken().isNullOrBlank()) {
                    openExternal(activity, ZENO_SITE)
                    return@launch
                }
                // Resolve the auth token, requesting one when missing.
                val token = sm.getAuthToken() ?: sm.ensureAuthTokenForPayment()
                    ?: throw IllegalStateException("no auth token")
                val success = ServiceAccountFallback.withServiceAccountFallback("auth-link-generate") {
                    ApiService.generateWebCabinetLink(token, source, to)
                }
                if (success.url.isBlank()) throw IllegalStateException("empty url")
                // In partner mode the link must be https on the partner host.
                if (isZeno()) {
                    val sh = success.url.toUri()
                    if (sh.scheme != "https" ||
                        !sh.host.equals(ZENO_SITE.toUri().host, ignoreCase = true)
                    ) {
                        throw IllegalStateException("sign-in link not for partner-site.example")
                    }
                }
                // Fail closed on any host other than our own.
                if (!isZeno() && !isOurSignInLink(success.url)) {
                    throw IllegalStateException("sign-in link not https on vpn-site.example")
                }
                // The activity can finish while the link request is pending, so nothing is started
                // on a finishing or destroyed activity.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Partner links are opened unchanged, without the from/lang parameters.
                    openExternal(activity, if (isZeno()) success.url else withAppMark(success.url))
                }
            } catch (e: Exception) {
                Log.w(TAG, "web cabinet link failed: ${e.message}")
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (isZeno()) {
                        // Partner mode always falls back to the account page and ignores
                        // fallbackUrl.
                        openExternal(activity, ZENO_SITE)
                    } else if (!fallbackUrl.isNullOrBlank()) {
                        openExternal(activity, fallbackUrl)
                    } else {
                        // A 429 gets its own message only when there is no fallback URL to open
                        // instead.
                        val rateLimited = (e as? HttpException)?.code == 429
                        val msg = if (rateLimited) R.string.web_cabinet_rate_limited
                        else R.string.cabinet_link_error
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            } finally {
                // Cleared in finally so every outcome releases the guard, including the early
                // return@launch in partner mode, exceptions and coroutine cancellation. Otherwise
                // later entry points would stay blocked.
                inFlight = false
                onDone()
                dropped.toList().also { dropped.clear() }.forEach { it() }
            }
        }
    }
}
