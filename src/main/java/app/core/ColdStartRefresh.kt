/*
 * Runs the assignment refresh with the cold-start trigger and logs any thrown exception as a
 * warning instead of passing it to the caller.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.handler.AssignmentRefresher

suspend fun AngApplication.coldStartRefresh(application: AngApplication) {
    try {
        AssignmentRefresher.refresh(
            application,
            AssignmentRefresher.Trigger.COLD_START
        )
    } catch (e: Exception) {
        Log.w("AngApplication", "cold-start assignment refresh failed", e)
    }
}
