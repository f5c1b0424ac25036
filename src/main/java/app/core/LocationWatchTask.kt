/*
 * Runs one of several watch loops for VpnLocationActivity, picked by taskId. Cases 0 and 1 collect
 * LocationSwitch's state and refusals flows into collectors bound to the activity, and case 3
 * polls offline status once a second. Case 2 and the fallback run their work under
 * repeatOnLifecycle(STARTED); the fallback wraps a case-3 task, so polling stops while the
 * activity is below STARTED and starts again when it returns.
 */
package app.core

import androidx.lifecycle.repeatOnLifecycle
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.LocationSwitch
import com.dalrinia.vpn.ui.VpnLocationActivity
import kotlinx.coroutines.delay

internal class LocationWatchTask(
    private val taskId: Int,
    private val activity: VpnLocationActivity
) {
    suspend fun run() {
        when (taskId) {
            0 -> {
                val collector = LocationStateCollector(this.activity)
                LocationSwitch.state.collect(collector)
            }
            1 -> {
                val collector2 = RefusalsCollector(this.activity)
                LocationSwitch.refusals.collect(collector2)
            }
            2 -> {
                val state = androidx.lifecycle.Lifecycle.State.STARTED
                val task = SuspendTask(this.activity, null, 11)
                this.activity.repeatOnLifecycle(state) { task.invoke(this) }
            }
            3 -> {
                // Poll connectivity every second and rebuild the list when it changes
                do {
                    val isOffline = ConnectSeries.deviceOffline(this.activity)
                    // Only a change in offline status triggers a rebuild, so a steady connection
                    // does not refresh the adapter every second; the rebuild keeps the current
                    // search query.
                    if (isOffline != this.activity.deviceOffline) {
                        this.activity.deviceOffline = isOffline
                        val adapter = this.activity.adapter
                        adapter.items = this.activity.buildItems(this.activity.locations, this.activity.searchQuery)
                        adapter.notifyDataSetChanged()
                    }
                    delay(1000L)
                } while (true)
            }
            else -> {
                val state2 = androidx.lifecycle.Lifecycle.State.STARTED
                val task2 = LocationWatchTask(3, this.activity)
                this.activity.repeatOnLifecycle(state2) { task2.run() }
            }
        }
    }
}
