/*
 * Defines a background job that waits a bounded number of seconds and then restarts the VPN
 * service. It does not restart the service if the user has turned the VPN off by then. `enqueue`
 * schedules it as unique, expedited one-time work, and each new call replaces any earlier request.
 * `getForegroundInfo` supplies the low-priority notification WorkManager needs when expedited work
 * runs as a foreground task. Every outcome, including exceptions, reports success, so WorkManager
 * never retries the job.
 */
package com.dalrinia.vpn.handler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.dalrinia.vpn.site.R
import kotlinx.coroutines.delay

/**
 * Restarts the VPN service after a short delay, unless the user has switched
 * the VPN off in the meantime.
 */
class ReconnectWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            // A missing value gives 3 seconds, and the range is clamped, so 90 becomes 30 and -5
            // becomes 0.
            val delaySec = (inputData.getLong(KEY_DELAY_SEC, 3L)).coerceIn(0, 30)
            delay(delaySec * 1000)
            // Checking after the wait respects a switch-off that happened during the delay.
            if (UserVpnIntent.isDisabledByUser()) {
                Log.w(TAG, "reconnect skipped: the person switched VPN off meanwhile")
                return Result.success()
            }
            Log.w(TAG, "reconnect: raising the tunnel on the new node")
            // The hint is set before the service starts, so the start can be attributed to this
            // path.
            ConnectTriggerHint.INSTANCE.set("reconnect")
            V2RayServiceManager.startVService(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "reconnect failed: ${e.javaClass.simpleName}")
            Result.success()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when missing, which leaves any existing channel and its
            // user settings alone.
            if (manager.getNotificationChannel("dalrinia_reconnect") == null) {
                val channelName = applicationContext.getString(R.string.app_name)

                val channel = NotificationChannel("dalrinia_reconnect", channelName, NotificationManager.IMPORTANCE_MIN)
                manager.createNotificationChannel(channel)
            }
        }

        val builder = NotificationCompat.Builder(
            applicationContext,
            "dalrinia_reconnect",
        )
        builder.setSmallIcon(R.drawable.ic_stat_name)
        builder.setContentTitle(applicationContext.getString(R.string.app_name))
        builder.setPriority(NotificationCompat.PRIORITY_MIN)
        builder.setOngoing(true)
        val notification = builder.build()

        val foregroundInfo = ForegroundInfo(
            ReconnectWorker.Companion.NOTIFICATION_ID,
            notification,
            0x00000000,
        )

        return foregroundInfo
    }

    companion object {
        const val UNIQUE_NAME = "assignment_reconnect"

        private const val KEY_DELAY_SEC = "delay_sec"

        private const val NOTIFICATION_ID = 7342

        private const val TAG = "ReconnectWorker"

        /**
         * `REPLACE` cancels a pending or running request under the same name, so rapid calls leave
         * only the latest one and restart its delay.
         */
        fun enqueue(context: Context, delaySec: Long = 3L): Operation {
            val workData = workDataOf(KEY_DELAY_SEC to delaySec)
            val requestBuilder = OneTimeWorkRequestBuilder<ReconnectWorker>()
            requestBuilder.setInputData(workData)
            // When the app's expedited quota is used up, the request runs as ordinary work rather
            // than being rejected.
            requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            val request = requestBuilder.build()
            val workManager = WorkManager.getInstance(context.applicationContext)
            // This name matches `UNIQUE_NAME`, which other code can use to look up or cancel this
            // work.
            val operation = workManager.enqueueUniqueWork(
                "assignment_reconnect",
                ExistingWorkPolicy.REPLACE,
                request,
            )
            return operation
        }
    }
}
