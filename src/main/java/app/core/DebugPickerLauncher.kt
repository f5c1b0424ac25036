/*
 * Runs SubscriptionDebugCheck on the IO dispatcher. It starts LifecycleDebugPicker only when the
 * check returns true and the activity is not finishing. Any thrown failure counts as false.
 */
package app.core

import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker
import com.dalrinia.vpn.ui.SimpleConnectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.debugPickerLauncher(activity: SimpleConnectActivity) {
    val ok = runCatching {
        withContext(Dispatchers.IO) {
            SubscriptionDebugCheck(activity).check()
        }
    }.getOrDefault(false)

    if (ok) {
        if (!activity.isFinishing) {
            LifecycleDebugPicker.start(activity)
        }
    }
}
