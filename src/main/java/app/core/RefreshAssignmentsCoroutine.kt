/*
 * Triggers an AssignmentRefresher refresh marked FOREGROUND with the application context of a
 * HomeFragment, which must be attached or requireContext throws.
 */
package app.core

import com.dalrinia.vpn.handler.AssignmentRefresher
import com.dalrinia.vpn.ui.HomeFragment

private suspend fun refreshAssignmentsCoroutine(fragment: HomeFragment) {
    AssignmentRefresher.refresh(
        fragment.requireContext().applicationContext,
        AssignmentRefresher.Trigger.FOREGROUND
    )
}
