package app.core

import com.dalrinia.vpn.handler.AssignmentRefresher
import com.dalrinia.vpn.ui.VpnFragment

/**
 * One-shot job that refreshes the assignment with the
 * [AssignmentRefresher.Trigger.FOREGROUND] trigger, using the fragment's
 * application context.
 */
class AssignmentRefreshJob(private val fragment: VpnFragment) {
    suspend fun run() {
        // requireContext throws if the fragment is detached, and the application context avoids
        // holding the activity.
        val ctx = fragment.requireContext().applicationContext
        AssignmentRefresher.refresh(ctx, AssignmentRefresher.Trigger.FOREGROUND)
    }
}
