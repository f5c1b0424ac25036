package app.core

import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.SimpleConnectActivity

class LimitResetCollector(private val activity: SimpleConnectActivity) {

    // Hands every limit reset pulse to the activity's collector; never returns
    suspend fun collect() {
        // Returns only when the flow completes; cancelling the caller stops collection.
        SubscriptionManager.getInstance(activity).limitResetPulse.collect {
            activity.viewModel.refreshState()
            activity.updateConnectionStatus(activity.viewModel.connectionState.value)
        }
    }
}
