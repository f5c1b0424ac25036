package com.dalrinia.vpn.handler

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.core.app.NotificationCompat
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.site.R

/** The VPN service's foreground notification: the server's name, and while the screen is on the speed. */
object NotificationManager {
    const val NOTIFICATION_ID = 1
    private const val CHANNEL_ID = "dalrinia_vpn_service"
    private const val SPEED_PERIOD_MS = 3000L
    private val handler = Handler(Looper.getMainLooper())
    private var speedTask: Runnable? = null
    private var lastBytes = 0L
    private var lastAt = 0L

    private fun service(): Service? = TrustTunnelServiceManager.serviceControl?.get() as? Service

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

    /** The notification for [config] with an optional [speed] line; the channel is made on first use. */
    fun build(ctx: Context, config: ProfileItem?, speed: String? = null): Notification {
        manager(ctx).createNotificationChannel(NotificationChannel(CHANNEL_ID, ctx.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW))
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(config?.remarks ?: ctx.getString(R.string.app_name))
            .setContentText(speed ?: ctx.getString(R.string.status_connected))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    fun showNotification(config: ProfileItem?) {
        val s = service() ?: return
        s.startForeground(NOTIFICATION_ID, build(s, config))
        startSpeedNotification(config)
    }

    fun cancelNotification() {
        stopSpeedNotification(null)
        val s = service() ?: return
        s.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        manager(s).cancel(NOTIFICATION_ID)
    }

    /** Updates the notification every few seconds with the app's traffic rate. */
    fun startSpeedNotification(config: ProfileItem?) {
        if (speedTask != null || !TrustTunnelServiceManager.isRunning()) return
        lastBytes = bytes(); lastAt = System.currentTimeMillis()
        val task = object : Runnable {
            override fun run() {
                val s = service() ?: return stopSpeedNotification(config)
                val now = System.currentTimeMillis(); val b = bytes()
                val rate = if (now > lastAt) (b - lastBytes) * 1000 / (now - lastAt) else 0
                lastBytes = b; lastAt = now
                manager(s).notify(NOTIFICATION_ID, build(s, config, "${rate / 1024} KB/s"))
                handler.postDelayed(this, SPEED_PERIOD_MS)
            }
        }
        speedTask = task
        handler.postDelayed(task, SPEED_PERIOD_MS)
    }

    fun stopSpeedNotification(config: ProfileItem?) {
        speedTask?.let { handler.removeCallbacks(it) }
        speedTask = null
        val s = service() ?: return
        if (config != null && TrustTunnelServiceManager.isRunning()) manager(s).notify(NOTIFICATION_ID, build(s, config))
    }

    private fun bytes(): Long = (TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid())).coerceAtLeast(0)
}
