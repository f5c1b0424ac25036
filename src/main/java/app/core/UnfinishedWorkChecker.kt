/*
 * Logs a failed unfinished-work check, waits a growing delay, then returns true.
 */
package app.core

import kotlinx.coroutines.delay

class UnfinishedWorkChecker {
    suspend fun check(throwable: Throwable, currentTime: Long): Boolean {
        AnalyticsTracker.logger().debug(UnfinishedWorkMonitor.TAG, "Cannot check for unfinished work", throwable)
        // Waits 30000 ms per unit of currentTime, capped at MAX_DELAY; currentTime 2 gives 60000
        // ms.
        delay(minOf(currentTime * 30000, UnfinishedWorkMonitor.MAX_DELAY))
        return true
    }
}
