/*
 * Wraps notification, menu item, text view, bitmap, configuration and receiver platform calls in
 * one-line helpers, so callers keep the API-level check at their own call site. Most helpers just
 * forward their arguments. A few carry their own logic: restoring a notification onto a channel,
 * merging color-mode bits, sizing a bitmap with a fallback, starting the speed-test service,
 * registering receivers with or without a permission, and creating the app's two notification
 * channels. The instant-app check caches its answer in two shared fields guarded by the object's
 * lock, so repeated calls for the same application return the stored result.
 */
package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Icon
import android.hardware.camera2.CameraCaptureSession
import android.os.Build
import android.view.MenuItem
import android.view.ViewConfiguration
import android.widget.TextView
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.service.SpeedTestService
import com.dalrinia.vpn.site.R

/**
 * Thin wrappers around platform calls; callers check the API level.
 */
@Suppress("DEPRECATION")
object ApiCompat {

    /**
     * Creates the channel at default importance and reads it back; an existing channel keeps the
     * importance the user set. Returns null when the user has blocked the channel; otherwise it
     * rebuilds old from its saved builder state and moves it onto channelId.
     */
    fun recoverNotification(
        context: Context, nm: NotificationManager, old: Notification,
        channelId: String, channelName: String
    ): Notification? {
        nm.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        )
        val ch = nm.getNotificationChannel(channelId)
        return if (ch.importance == NotificationManager.IMPORTANCE_NONE) null
        else Notification.Builder.recoverBuilder(context, old).setChannelId(channelId).build()
    }

    fun clearSettingsText(builder: Notification.Builder) {
        builder.setSettingsText(null)
    }

    fun clearTimeout(builder: Notification.Builder) {
        builder.setTimeoutAfter(0)
    }

    fun startForegroundServiceCompat(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    /**
     * Sends the protocol name as an extra with the start action. From Android O the service is
     * started as a foreground service, which must then call startForeground promptly; older
     * releases use a plain start.
     */
    fun startSpeedTest(context: Context, protocolName: String) {
        val intent = Intent(context, SpeedTestService::class.java).apply {
            action = "com.dalrinia.vpn.SPEED_TEST_START"
            putExtra("protocol_name", protocolName)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun setTooltip(item: android.view.MenuItem, text: CharSequence) {
        item.tooltipText = text
    }

    /** Copies the wide-gamut and HDR color-mode bits of [override] into [result] where they differ from [base]. */
    fun mergeScreenLayout(
        base: Configuration,
        override: Configuration,
        result: Configuration
    ) {
        // Each mask isolates one field of colorMode. If base has no wide gamut and override has
        // it, the override's gamut bits are ORed into result; equal fields leave result untouched.
        val baseGamut = base.colorMode and Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_MASK
        val newGamut = override.colorMode and Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_MASK
        if (baseGamut != newGamut) {
            result.colorMode = result.colorMode or newGamut
        }
        // The HDR field is compared and merged the same way, independently of the gamut result.
        val baseHdr = base.colorMode and Configuration.COLOR_MODE_HDR_MASK
        val newHdr = override.colorMode and Configuration.COLOR_MODE_HDR_MASK
        if (baseHdr != newHdr) {
            result.colorMode = result.colorMode or newHdr
        }
    }

    fun setNumericShortcut(item: android.view.MenuItem, numericChar: Char, numericKeyEvent: Int) {
        item.setNumericShortcut(numericChar, numericKeyEvent)
    }

    fun setAlphabeticShortcut(item: android.view.MenuItem, alphaChar: Char, alphaKeyEvent: Int) {
        item.setAlphabeticShortcut(alphaChar, alphaKeyEvent)
    }

    /**
     * A recycled bitmap has no pixel memory to measure, so this throws. Otherwise it prefers
     * allocationByteCount, which can exceed width times height times depth when a bitmap is
     * reused.
     */
    fun getBitmapByteCount(bitmap: Bitmap): Int {
        if (bitmap.isRecycled) {
            throw IllegalStateException(
                "Cannot obtain size for recycled bitmap: $bitmap [${bitmap.width} x ${bitmap.height}] + ${bitmap.config}"
            )
        }
        return try {
            bitmap.allocationByteCount
        } catch (e: Exception) {
            // The fallback estimate is pixel count times bytes per pixel. A 100 x 50 RGB_565
            // bitmap gives 5,000 pixels times 2, so 10,000 bytes. ARGB_8888, a null config and
            // other configs count 4, and RGBA_F16 from O counts 8.
            val bytes = bitmap.width * bitmap.height
            bytes * when (val config = bitmap.config) {
                android.graphics.Bitmap.Config.ALPHA_8 -> 1
                android.graphics.Bitmap.Config.RGB_565,
                android.graphics.Bitmap.Config.ARGB_4444 -> 2
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    config == android.graphics.Bitmap.Config.RGBA_F16) 8 else 4
            }
        }
    }

    fun notifyCaptureQueueEmpty(callback: CameraCaptureSession.StateCallback, session: CameraCaptureSession) {
        callback.onCaptureQueueEmpty(session)
    }

    fun setIconTintList(item: android.view.MenuItem, tint: android.content.res.ColorStateList?) {
        item.setIconTintList(tint)
    }

    fun setIconTintMode(item: android.view.MenuItem, tintMode: android.graphics.PorterDuff.Mode?) {
        item.setIconTintMode(tintMode)
    }

    fun getHorizontalScrollFactor(config: ViewConfiguration): Float =
        config.scaledHorizontalScrollFactor

    fun getVerticalScrollFactor(config: ViewConfiguration): Float =
        config.scaledVerticalScrollFactor

    /**
     * Instant App detection cache, keyed by the application context.
     */
    @JvmField var instantAppContext: Context? = null
    @JvmField var instantAppResult: Boolean? = null

    @Synchronized
    fun isInstantApp(context: Context): Boolean {
        val appContext = context.applicationContext
        // The cached answer is reused only when it was computed for this same application context
        // instance; otherwise the result is cleared and detected again.
        if (instantAppContext != null && instantAppResult != null && appContext === instantAppContext) {
            return instantAppResult!!
        }
        instantAppResult = null
        // With the platform API, the package manager answers directly. Before that, finding the
        // instant-apps runtime class in the class loader means true, and a ClassNotFoundException
        // means false.
        if (LogHelper.isInstantAppApi()) {
            instantAppResult = appContext.packageManager.isInstantApp
        } else {
            try {
                context.classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime")
                instantAppResult = true
            } catch (ex: ClassNotFoundException) {
                instantAppResult = false
            }
        }
        // The context is stored only after the result is set, so the two fields always describe
        // the same application for the next call.
        instantAppContext = appContext
        return instantAppResult!!
    }

    fun setContentDescription(item: android.view.MenuItem, description: CharSequence?) {
        item.setContentDescription(description)
    }

    fun setAutoSizeUniform(view: android.widget.TextView, min: Int, max: Int, unit: Int) {
        // Step granularity is fixed at 1, so every size from min to max, measured in unit, is a
        // candidate.
        view.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, unit)
    }

    fun setAutoSizeDefaults(view: android.widget.TextView) {
        // AUTO_SIZE_TEXT_TYPE_NONE turns auto-sizing off for the view.
        view.setAutoSizeTextTypeWithDefaults(android.widget.TextView.AUTO_SIZE_TEXT_TYPE_NONE)
    }

    fun registerReceiverCompat(
        context: Context,
        receiver: android.content.BroadcastReceiver,
        filter: IntentFilter,
        flags: Int,
    ): Intent? {
        // Not-exported receivers are protected by the app's own receiver permission.
        return if (flags and android.content.Context.RECEIVER_NOT_EXPORTED != 0) {
            // The not-exported flag is not passed to the platform. Instead, senders must hold the
            // permission returned by ReceiverPermission.obtainAndCheck, and a null scheduler means
            // delivery on the main thread.
            context.registerReceiver(receiver, filter, ReceiverPermission.obtainAndCheck(context), null)
        } else {
            // Any other flag value is dropped, and the receiver is registered with flags 0 and no
            // permission.
            context.registerReceiver(receiver, filter, null, null, 0)
        }
    }

    fun registerReceiverWithFlags(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int,
    ): Intent? {
        // Unlike registerReceiverCompat, this passes flags to the platform unchanged.
        return context.registerReceiver(receiver, filter, null, null, flags)
    }

    fun isChannelEnabled(nm: NotificationManager, channelId: String): Boolean {
        val ch = nm.getNotificationChannel(channelId)
        // A missing channel counts as enabled; only a channel whose importance is none is reported
        // as disabled.
        return ch == null || ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder =
        Notification.Builder(context, channelId)

    fun createChannel(nm: NotificationManager, channel: NotificationChannel) {
        nm.createNotificationChannel(channel)
    }

    fun setBadgeIconNone(builder: Notification.Builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
    }

    fun clearShortcutId(builder: Notification.Builder) {
        builder.setShortcutId(null)
    }

    fun createAdaptiveIcon(bitmap: Bitmap): Icon {
        return Icon.createWithAdaptiveBitmap(bitmap)
    }

    fun isHardware(config: Bitmap.Config): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && config == Bitmap.Config.HARDWARE

    fun setGroupAlertAll(builder: Notification.Builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
    }

    fun ensureChannels(application: AngApplication) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any failure while reading or creating channels is logged and swallowed, so the
            // caller continues without the channels.
            try {
                val nm = application.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                // Each channel is created only when it is missing, so a channel the user already
                // adjusted is left alone. Both channels use high importance, and the second takes
                // its name from the app_name string.
                if (nm.getNotificationChannel("dalrinia_push") == null) {
                    nm.createNotificationChannel(NotificationChannel(
                        "dalrinia_push",
                        "Nimbus Notifications",
                        NotificationManager.IMPORTANCE_HIGH,
                    ))
                }
                if (nm.getNotificationChannel("dalrinia_subscription") == null) {
                    nm.createNotificationChannel(NotificationChannel(
                        "dalrinia_subscription",
                        application.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_HIGH,
                    ))
                }
            } catch (e: Exception) {
                android.util.Log.w("NimbusFCM", "ensureChannels failed: ${e.message}")
            }
        }
    }
}
