/*
 * Runs as a WorkManager coroutine worker that re-imports, one after another, each stored
 * subscription whose autoUpdate flag is set. For each one it posts a progress notification naming
 * the subscription, then calls AngConfigManager.updateConfigViaSub. On Android O and later it
 * first sets the channel ID and registers the channel from ChannelFactory. After the loop it
 * cancels the notification and reports success.
 */
package com.dalrinia.vpn.handler

import app.core.ChannelFactory

import android.annotation.SuppressLint
import android.os.Build

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import com.dalrinia.vpn.site.R

object SubscriptionUpdater {
    /** Refreshes the personal subscription (the only one the start-up imports); returns the imported server count. */
    fun updateSingleProfile(): Int = AngConfigManager.updateConfigViaSubAll()

    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        private val notificationManager = NotificationManagerCompat.from(applicationContext)
        private val notification = NotificationCompat.Builder(applicationContext, "subscription_update_channel").apply {
            setWhen(0)
            setTicker("Update")
            setContentTitle(context.getString(R.string.title_pref_auto_update_subscription))
            setSmallIcon(R.drawable.ic_stat_name)
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
        }

        @SuppressLint("MissingPermission")
        override suspend fun doWork(): Result {
            // With no auto-update subscriptions the loop is skipped, and the worker only cancels
            // the notification and succeeds.
            val subscriptions = MmkvManager.decodeSubscriptions()
                .filter { it.second.autoUpdate }

            for (item in subscriptions) {
                val subConfig = item.second
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification.setChannelId("subscription_update_channel")
                    ChannelFactory.prepare()
                    val channel = ChannelFactory.create()
                    notificationManager.createNotificationChannel(channel)
                }
                notification.setContentText("Updating ${subConfig.remarks}")
                // Reusing ID 3 replaces the previous subscription's text, and the cancel after the
                // loop removes this same notification.
                notificationManager.notify(3, notification.build())

                AngConfigManager.updateConfigViaSub(Pair(item.first, subConfig))
            }

            notificationManager.cancel(3)
            return Result.success()
        }
    }
}
