/*
 * Polls for assignments on a period using WorkManager. schedule takes the poll interval from
 * ClientPolicy, applies its jitter, turns it into whole minutes no lower than fifteen, and
 * registers a single unique periodic job. Each run calls AssignmentRefresher.refresh with the POLL
 * trigger. Only when that call does not throw does it go on to ProtectionSync.sendStatsIfDue.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlin.math.max

/** WorkManager-backed periodic assignment polling. */
class AssignmentPollWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Every path returns success, so WorkManager never retries or backs off, and a failed poll
     * just waits for the next period.
     */
    override suspend fun doWork(): Result {
        try {
            AssignmentRefresher.refresh(applicationContext, AssignmentRefresher.Trigger.POLL)
        } catch (e: Exception) {
            Log.w("AssignmentPollWorker", "poll failed: ${e.javaClass.simpleName}")
            // Returning here skips the stats send whenever the refresh threw.
            return Result.success()
        }
        try {
            ProtectionSync.sendStatsIfDue(applicationContext)
        } catch (ignored: Throwable) {
        }
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "assignment_poll"

        fun schedule(context: Context) {
            val seconds = ClientPolicy.INSTANCE.assignmentPollSec
            val jittered = ClientPolicy.INSTANCE.withJitter(seconds)
            // WorkManager's periodic floor is 15 minutes, so use the jittered interval in
            // minutes but never less than 15.
            val minutes = max(15L, jittered / 60L)
            // A jittered 3000 seconds gives 50 minutes, while 600 seconds gives 10, which is
            // raised to 15.
            val request = PeriodicWorkRequestBuilder<AssignmentPollWorker>(minutes, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
            Log.w("AssignmentPollWorker", "scheduled every $minutes min (desired ${seconds}s)")
        }
    }
}
