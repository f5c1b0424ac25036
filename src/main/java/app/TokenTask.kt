package app

import android.view.View
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.ui.BypassZonesActivity
import com.dalrinia.vpn.ui.VpnFragment
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

/** Kind 17: fills the bypass caches (settings, zones, sites) with [token], as BypassZonesActivity.refreshZones does, then redraws the indicator. */
class TokenTask(private val fragment: VpnFragment, private val token: String, continuation: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val gson = Gson()
            val settings = ApiService.getBypassSettings(token)
            val catalogue = ApiService.getBypassZones(token)
            MmkvManager.encodeSettings("bypass_settings_cache", gson.toJson(settings))
            MmkvManager.encodeSettings("bypass_zones_cache", gson.toJson(catalogue.zones))
            catalogue.sites?.let { MmkvManager.encodeSettings("bypass_sites_cache", gson.toJson(it)) }
        } catch (e: Exception) {
            return
        }
        fragment.binding?.layoutConnectIndicators?.bypassIndicator?.visibility =
            if (BypassZonesActivity.isBypassActive()) View.VISIBLE else View.GONE
    }
}
