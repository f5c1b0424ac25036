/*
 * Wires the push reminder module to this app and hooks it to activity lifecycles. `bootstrap`
 * fills the shared `PushReminder` fields: service name, locale source, analytics sink, preferences
 * store and a config repository backed by an HTTP client. It must run before the other calls do
 * anything useful, because `startRefreshRegister` finds no `configProvider` until then. `attach`
 * runs two coroutines per activity: one asks `PushReminder` whether a reminder is due, the other
 * turns `reminderVisibleFlow` into showing or dismissing a tagged dialog.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.os.Build
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.core.DataStore
import app.core.PushReminder
import app.core.PushReminderConfigRepository
import app.Remote
import app.core.TokenProvider
import com.dalrinia.transport.pushpermission.PushReminderDialogFragment
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.Locale
import java.util.concurrent.TimeUnit

object PushReminderHost {

    /** Sets up the push reminder module once; later calls do nothing. */
    fun bootstrap(context: Context) {
        val analytics = FirebaseAnalytics.getInstance(context.applicationContext)
        val apiBase = Remote.apiBase
        // The guard flag is set only at the end of this method, so a call that throws partway
        // leaves it false and the next call runs the whole setup again.
        if (PushReminder.reminderEnabled) return

        PushReminder.serviceName = "vpn"
        PushReminder.localeProvider = ::resolveLanguageCode
        PushReminder.analyticsSink = { event -> analytics.logEvent(event, null) }

        val prefs = context.applicationContext.getSharedPreferences(
            "push_reminder_prefs",
            Context.MODE_PRIVATE,
        )
        PushReminder.prefsHolder = DataStore(prefs, 8)
        // `prefsHolder!!` cannot fail here because it was assigned on the line above.
        PushReminder.configProvider = PushReminderConfigRepository(
            PushReminder.prefsHolder!!,
            apiBase.trimEnd('/'),
            object : TokenProvider {
                // Reads the token anew on every call, so a token stored after bootstrap is still
                // picked up.
                override fun token(): String? = SecureAuthStore.getToken()
            },
            OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .build(),
        )
        PushReminder.reminderEnabled = true
    }

    /**
     * Any failure reading the app setting falls back to the device's default locale.
     */
    private fun resolveLanguageCode(): String =
        mapLocaleToConfigKey(runCatching { SettingsManager.getLocale() }.getOrElse { Locale.getDefault() })

    /**
     * While the activity is started, checks whether the reminder is due and
     * shows or hides the reminder dialog as its visibility changes.
     */
    fun attach(activity: FragmentActivity) {
        // `repeatOnLifecycle` restarts the block on each move to STARTED and cancels it on stop,
        // so the due-check runs again on every return to the foreground.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                PushReminder.checkAndShowReminder(activity.applicationContext)
            }
        }
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // `collectLatest` drops the handling of an older visibility value when a newer one
                // arrives.
                PushReminder.reminderVisibleFlow.collectLatest { visible ->
                    val fm = activity.supportFragmentManager
                    if (visible) {
                        val title = activity.getString(R.string.push_reminder_title)
                        val openSettings = activity.getString(R.string.push_reminder_open_settings)
                        val remindLater = activity.getString(R.string.push_reminder_remind_later)
                        // The tag lookup keeps a second dialog from stacking on one the fragment
                        // manager already holds, for example one restored after recreation.
                        if (fm.findFragmentByTag("PushReminderDialog") == null) {
                            PushReminderDialogFragment()
                                .apply {
                                    arguments = bundleOf(
                                        "asmo_push_reminder.title" to title,
                                        "asmo_push_reminder.open_settings" to openSettings,
                                        "asmo_push_reminder.remind_later" to remindLater,
                                    )
                                }
                                .show(fm, "PushReminderDialog")
                        }
                    } else {
                        (fm.findFragmentByTag("PushReminderDialog") as? DialogFragment)
                            ?.dismiss()
                    }
                }
            }
        }
    }

    /** While the activity is started, refreshes the reminder config from the backend. */
    suspend fun startRefreshRegister(activity: FragmentActivity) {
        // This suspends until the activity is destroyed, refetching on each start. Fetch errors
        // are swallowed, and before `bootstrap` the null provider makes this do nothing.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) { runCatching { PushReminder.configProvider?.fetchFromUpstream() } }
    }

    /**
     * On Android 13+, marks the runtime notification prompt as offered once the
     * consents are current.
     */
    fun markPromptOfferedIfConsented(context: Context) {
        // Below Android 13 there is no runtime notification permission prompt to record.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (VpnConsentGateActivity.areConsentsCurrent(context)) {
            PushReminder.markRuntimePromptShown()
        }
    }

    /** App language code for reminder config match (BCP-47-style, e.g. "en", "zh-Hans"). */
    internal fun mapLocaleToConfigKey(locale: Locale): String {
        // Traces: `zh_TW` gives "zh-Hans", `PT` gives "pt", and a locale with an empty language
        // gives "en".
        val language = locale.language.lowercase()
        if (language.isEmpty()) return "en"
        return when (language) {
            "zh" -> "zh-Hans"
            else -> language
        }
    }
}
