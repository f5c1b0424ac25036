package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/** The notification channel of the subscription auto-update worker. */
object ChannelFactory {
    const val CHANNEL_ID = "subscription_update_channel"

    /** The caller already checked for Android O; nothing is needed before create. */
    @JvmStatic fun prepare() {}

    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic fun create(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, "Subscription Update Service", NotificationManager.IMPORTANCE_MIN).apply {
            enableLights(false)
            enableVibration(false)
            setShowBadge(false)
        }
}
