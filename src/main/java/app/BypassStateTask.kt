package app

import android.view.View
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.BypassZonesActivity
import com.dalrinia.vpn.ui.VpnFragment
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

/** Re-reads the bypass settings from the backend into their cache and shows the bypass indicator as they say. */
class BypassStateTask(private val fragment: VpnFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ctx = fragment.context ?: return
        val token = SubscriptionManager.getInstance(ctx).getAuthToken() ?: return
        try {
            MmkvManager.encodeSettings("bypass_settings_cache", Gson().toJson(ApiService.getBypassSettings(token)))
        } catch (e: Exception) {
            return
        }
        fragment.binding?.layoutConnectIndicators?.bypassIndicator?.visibility =
            if (BypassZonesActivity.isBypassActive()) View.VISIBLE else View.GONE
    }
}
