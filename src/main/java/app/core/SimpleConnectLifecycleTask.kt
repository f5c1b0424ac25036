/*
 * Runs one coroutine for the activity, picked by kind: periodic gift notice checks, showing the
 * gift dialog whenever the repository version changes, or a notification permission report.
 */
package app.core

import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.handler.NotificationPermissionReporter
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.gift.GiftNoticeDialog

/**
 * Lifecycle-bound coroutines of [SimpleConnectActivity], selected by [kind].
 */
internal class SimpleConnectLifecycleTask(val activity: SimpleConnectActivity, val kind: Int) {
    suspend fun run() {
        when (kind) {
            0 -> {
                // repeatOnLifecycle restarts the check each time the activity reaches STARTED and
                // cancels it when the activity falls below that state.
                activity.repeatOnLifecycle(Lifecycle.State.STARTED) { GiftNoticesRepository.check() }
            }
            1 -> {
                GiftNoticesRepository.version.collect {
                    // The head notice is shown once; a dialog already attached is left as it is.
                    val notice = GiftNoticesRepository.head() ?: return@collect
                    val fm = activity.supportFragmentManager
                    if (fm.findFragmentByTag("GiftNoticeDialog") == null) {
                        GiftNoticeDialog().apply { arguments = bundleOf("notice_json" to GiftNoticeDialog.GSON.toJson(notice)) }.show(fm, "GiftNoticeDialog")
                    }
                }
            }
            2 -> {
                // Runs the kind 1 collection only while resumed, so no dialog is shown from a
                // paused activity, and resubscribes on every resume.
                activity.repeatOnLifecycle(Lifecycle.State.RESUMED) { SimpleConnectLifecycleTask(activity, 1).run() }
            }
            else -> NotificationPermissionReporter.reportIfNeeded(activity)
        }
    }

}
