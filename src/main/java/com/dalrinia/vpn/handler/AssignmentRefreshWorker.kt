/*
 * Runs a one-off assignment refresh after a push. enqueue packs a 60-second jitter, a refetch flag
 * and an optional reconnect reason into the input Data, then replaces any pending job with the
 * same unique name. doWork reads those values back and calls AssignmentRefresher.refresh with the
 * PUSH trigger. If asked to, it then falls back to a personal config refetch, and it ends by
 * force-refreshing subscriptions. getForegroundInfo supplies the minimal notification WorkManager
 * shows when it runs expedited work as a foreground service.
 */
package com.dalrinia.vpn.handler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager

class AssignmentRefreshWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            // A missing key falls back to 60, and the value is clamped to 0..60, so 90 becomes 60
            // and -5 becomes 0.
            val jitterSec = (inputData.getInt(KEY_JITTER_SEC, 60)).coerceIn(0, 60)
            val ok =
                AssignmentRefresher.refresh(
                    applicationContext,
                    AssignmentRefresher.Trigger.PUSH,
                    jitterSec = jitterSec,
                    reconnectReason = inputData.getString(KEY_RECONNECT),
                )
            // The refetch runs only when the refresh returned false, the job was enqueued with
            // refetchConfig true and VpnEntriesStore holds nothing; a blank or missing token skips
            // it.
            if (!ok && inputData.getBoolean(KEY_REFETCH_CONFIG, false) &&
                VpnEntriesStore.INSTANCE.current() == null
            ) {
                val token = SecureAuthStore.getToken()
                if (!token.isNullOrBlank()) PersonalConfigRefetch.refetch(token, "reset_push")
            }
            // Subscriptions refresh whatever the refresh result was, and any exception here is
            // swallowed before it reaches the outer log.
            try {
                SubscriptionManager.getInstance(applicationContext).forceRefreshAll()
            } catch (ignored: Exception) {
            }
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed: ${e.javaClass.simpleName}")
        }
        // Success is returned even after a logged failure, so WorkManager does not retry this job.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val context = applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when it is absent, so later runs reuse it.
            if (nm.getNotificationChannel("dalrinia_reconnect") == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        "dalrinia_reconnect",
                        context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_MIN,
                    ),
                )
            }
        }
        val notification =
            NotificationCompat.Builder(context, "dalrinia_reconnect")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(context.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
        // The third argument is the foreground service type, which is 0 here.
        return ForegroundInfo(
            NOTIFICATION_ID,
            notification,
            0,
        )
    }

    companion object {
        private const val TAG = "AssignmentRefreshWorker"
        private const val UNIQUE_NAME = "assignment_refresh_push"
        private const val NOTIFICATION_ID = 7343
        private const val KEY_JITTER_SEC = "jitter_sec"
        private const val KEY_RECONNECT = "reconnect"
        private const val KEY_REFETCH_CONFIG = "refetch_config"

        fun enqueue(context: Context, reconnectReason: String?, refetchConfig: Boolean) {
            val jitter = 60
            val data =
                buildMap<String, Any> {
                    put(KEY_JITTER_SEC, jitter)
                    put(KEY_REFETCH_CONFIG, refetchConfig)
                    reconnectReason?.let { put(KEY_RECONNECT, it) }
                }
            val input = Data.Builder().putAll(data).build()
            val request =
                OneTimeWorkRequestBuilder<AssignmentRefreshWorker>()
                    .setInputData(input)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
            // Reset requests get their own unique name, so a later plain push replaces only
            // another plain push and cannot cancel a pending refetch.
            val name = if (refetchConfig) "${UNIQUE_NAME}_reset" else UNIQUE_NAME
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
