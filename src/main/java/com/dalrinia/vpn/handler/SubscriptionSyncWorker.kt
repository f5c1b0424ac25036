package com.dalrinia.vpn.handler

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dalrinia.transport.dto.SubscriptionItem
import java.util.concurrent.TimeUnit

/** Schedules the background subscription sync (SubscriptionUpdater.UpdateTask) for the selected config's subscription. */
object SubscriptionSyncWorker {
    private const val WORK_NAME = "subscription_sync"

    /** Every [cfg]'s update interval in minutes (WorkManager's 15 at least; 24 h without one); an existing schedule is kept. */
    fun enqueue(context: Context, cfg: SubscriptionItem, guid: String) {
        val minutes = (cfg.updateInterval?.toLong() ?: (24 * 60L)).coerceAtLeast(15L)
        val request = PeriodicWorkRequestBuilder<SubscriptionUpdater.UpdateTask>(minutes, TimeUnit.MINUTES)
            .addTag(guid)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
