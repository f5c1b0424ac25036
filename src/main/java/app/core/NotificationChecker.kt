package app.core

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Whether the system lets this app post notifications. */
class NotificationChecker(private val context: Context) {
    fun isEnabled(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
    fun areNotificationsEnabled(): Boolean = isEnabled()
}
