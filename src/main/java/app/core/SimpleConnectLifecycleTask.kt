package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.handler.NotificationPermissionReporter
import com.dalrinia.vpn.ui.SimpleConnectActivity

/**
 * Lifecycle-bound coroutines of [SimpleConnectActivity], selected by [kind].
 */
internal class SimpleConnectLifecycleTask(val activity: SimpleConnectActivity, val kind: Int) {
    suspend fun run() {
        when (kind) {
            0 -> {
                activity.repeatOnLifecycle(Lifecycle.State.STARTED, MultiTaskLambda(activity, null, 25))
            }
            1 -> {
                // This suspends for as long as the version flow is collected.
                GiftNoticesRepository.version.collect(GiftVersionCollector(activity, 0))
            }
            2 -> {
                // The gift-version collection restarts each time the activity resumes and is
                // cancelled when it leaves RESUMED.
                activity.repeatOnLifecycle(Lifecycle.State.RESUMED) { SimpleConnectLifecycleTask(activity, 1).run() }
            }
            else -> NotificationPermissionReporter.reportIfNeeded(activity)
        }
    }

}
