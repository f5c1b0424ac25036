package app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Push notification permission reminder.
 *
 * Shows a reminder when the system notification permission is denied,
 * using remote config for texts, intervals and escalation, and detects
 * when the permission was granted after a reminder.
 */
object PushReminder {

    /** Permission status as seen by the reminder logic. */
    enum class PermissionStatus { NOT_DETERMINED, DENIED, AUTHORIZED }

    // Internal state
    private val permissionState = MutableStateFlow(PermissionStatus.NOT_DETERMINED)
    private val reminderVisible = MutableStateFlow(false)

    /** Observable flow for the reminder visibility. */
    val reminderVisibleFlow = reminderVisible.asStateFlow()

    var reminderEnabled: Boolean = false
    var serviceName: String = "vpn"
    var configProvider: PushReminderConfigRepository? = null
    var prefsHolder: DataStore? = null
    var analyticsSink: ((String) -> Unit)? = null
    var localeProvider: () -> String = { Locale.getDefault().language }

    private const val KEY_LAST_SHOWN = "push_reminder.last_shown_at"
    private const val KEY_DISMISS_COUNT = "push_reminder.dismiss_count"
    private const val KEY_LAST_STATUS = "push_reminder.last_status"
    private const val KEY_RUNTIME_SHOWN = "push_reminder.runtime_prompt_shown"

    // Default messages (used when no remote config is available)
    private const val DEFAULT_VPN_MESSAGE =
        "Enable push notifications — this ensures a better VPN connection."
    private const val DEFAULT_MESSENGER_MESSAGE =
        "Enable push notifications — this ensures better messaging and call delivery."

    /**
     * Mark that the runtime push permission prompt was shown at least once.
     */
    fun markRuntimePromptShown() {
        // This does nothing when no DataStore is set, so the flag is not recorded.
        prefsHolder?.let {
            it.preferences.edit().putBoolean(KEY_RUNTIME_SHOWN, true).apply()
        }
    }

    /**
     * Check the notification permission status and show a reminder if appropriate.
     */
    suspend fun checkAndShowReminder(context: Context) {
        // Without storage or config, this returns early and leaves visibility unchanged.
        val data = prefsHolder ?: return
        val prefs = data.preferences
        val config = configProvider ?: return

        // 1. Check Android notification permission
        val enabled = NotificationChecker(context).areNotificationsEnabled()

        val status = if (enabled) {
            PermissionStatus.AUTHORIZED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = android.Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(context, perm)
                == PackageManager.PERMISSION_GRANTED
            ) {
                PermissionStatus.AUTHORIZED
            } else {
                // If the runtime prompt was shown at least once but still denied,
                // treat that as a DENIED state for the reminder flow.
                val shown = prefs.getBoolean(KEY_RUNTIME_SHOWN, false)
                // Stays NOT_DETERMINED, and no reminder is shown, until markRuntimePromptShown has
                // been called.
                if (shown) PermissionStatus.DENIED else PermissionStatus.NOT_DETERMINED
            }
        } else {
            // Below Android 13 there is no runtime prompt, so disabled notifications are always
            // DENIED.
            PermissionStatus.DENIED
        }

        // 2. Previously stored status
        val lastStatusRaw = prefs.getString(KEY_LAST_STATUS, null)
        // Read before the write below overwrites it, so it holds the previous check's status. A
        // missing or unknown value maps to null.
        val lastStatus = when (lastStatusRaw) {
            "denied" -> PermissionStatus.DENIED
            "authorized" -> PermissionStatus.AUTHORIZED
            "not_determined" -> PermissionStatus.NOT_DETERMINED
            else -> null
        }

        // 3. Update status
        permissionState.value = status
        // Stored for every status, including NOT_DETERMINED, so the granted-after-reminder event
        // fires only on a direct DENIED to AUTHORIZED change.
        prefs.edit().putString(
            KEY_LAST_STATUS,
            when (status) {
                PermissionStatus.NOT_DETERMINED -> "not_determined"
                PermissionStatus.DENIED -> "denied"
                PermissionStatus.AUTHORIZED -> "authorized"
            }
        ).apply()

        // 4. Hide if not denied (or silently authorized)
        when (status) {
            PermissionStatus.NOT_DETERMINED -> {
                reminderVisible.value = false
                return
            }
            PermissionStatus.AUTHORIZED -> {
                if (lastStatus == PermissionStatus.DENIED) {
                    analyticsSink?.invoke("push_permission_granted_after_reminder")
                }
                // Reset dismiss count when permission granted
                prefs.edit()
                    .remove(KEY_LAST_SHOWN)
                    .remove(KEY_DISMISS_COUNT)
                    .remove(KEY_LAST_STATUS)
                    .apply()
                // The edit above also removed the stored status, so it is written again; otherwise
                // the next check reads null and the granted event could not be told apart from a
                // first run.
                prefs.edit().putString(KEY_LAST_STATUS, "authorized").apply()
                reminderVisible.value = false
                return
            }
            PermissionStatus.DENIED -> {}
        }

        // 5. Check if reminder is allowed by config (denied state)
        val cfg = config.getConfig()
        if (!cfg.isEnabled()) {
            reminderVisible.value = false
            return
        }

        // 6. Check interval and escalation
        val lastShown = if (prefs.contains(KEY_LAST_SHOWN)) {
            prefs.getLong(KEY_LAST_SHOWN, 0L)
        } else 0L

        val dismissCount = prefs.getInt(KEY_DISMISS_COUNT, 0)
        // Once the dismiss count reaches the threshold, the escalation hours replace the minimum
        // interval.
        val intervalHours = if (dismissCount >= cfg.getEscalation().afterDismissCount) {
            cfg.getEscalation().intervalHoursAfterEscalation
        } else {
            cfg.getMinIntervalHours()
        }

        // For example, 24 hours gives 86,400,000 ms. The Long literal keeps large hour counts from
        // overflowing Int.
        val intervalMs = intervalHours * 3_600_000L
        val now = System.currentTimeMillis()

        // A never-shown reminder counts as shown at time 0, so the first DENIED check shows it.
        // When the interval has not elapsed, visibility is left as it was.
        if (now - lastShown >= intervalMs) {
            reminderVisible.value = true
            prefs.edit().putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply()
            analyticsSink?.invoke("push_reminder_shown")
        }
    }

    /**
     * Get the reminder message for this service in the current locale.
     * Falls back to default messages if remote config is unavailable.
     */
    suspend fun getReminderMessage(): String {
        val configProvider = configProvider
        if (configProvider == null) {
            // Any service name other than "messenger" gets the VPN text.
            return if (serviceName == "messenger") {
                DEFAULT_MESSENGER_MESSAGE
            } else {
                DEFAULT_VPN_MESSAGE
            }
        }

        val config = configProvider.getConfig()
        // If the locale provider throws, the device language is used, or "en" when that is empty.
        val lang = try {
            localeProvider()
        } catch (_: Throwable) {
            Locale.getDefault().language.ifEmpty { "en" }
        }

        return config.textFor(serviceName, lang)
            ?: if (serviceName == "messenger") {
                DEFAULT_MESSENGER_MESSAGE
            } else {
                DEFAULT_VPN_MESSAGE
            }
    }
}
