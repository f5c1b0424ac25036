/*
 * Runs SubscriptionDebugCheck on the IO dispatcher and, when it passes, starts
 * LifecycleDebugPicker.
 */
package app.core

import android.content.Context
import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LifecycleDebugCheck(
    private val fragment: VpnFragment,
    private val context: Context,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val success: Boolean = try {
            withContext(Dispatchers.IO) {
                SubscriptionDebugCheck(context).check()
            }
        } catch (ignored: Throwable) {
            false
        }
        // The fragment may have been removed while the check ran, so it must still be added.
        if (success && fragment.isAdded) {
            LifecycleDebugPicker.start(context)
        }
    }
}
