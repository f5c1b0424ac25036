package app

import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getTunneledIPInfo
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kind 2: the server's location through the tunnel (run on IO by refreshServerLocation). Without
 * [force] a location already known (from the location cache) is kept and nothing is fetched.
 */
class FragmentFlagTask(private val fragment: VpnFragment, private val force: Boolean, continuation: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!force && fragment.serverLocation != null) return
        val info = ApiService.getTunneledIPInfo() ?: return
        val lat = info.lat ?: return
        val lon = info.lon ?: return
        withContext(Dispatchers.Main) {
            fragment.serverLocation = LocationPoint(lat, lon, info.country, info.city)
            fragment.viewModel.reportLocation(lat, lon, info.city, info.country, info.query)
            val b = fragment.binding ?: return@withContext
            b.sectionServerLocation.visibility = View.VISIBLE
            b.tvServerLocationInfo.text = listOfNotNull(info.city, info.country).joinToString(", ")
                .ifEmpty { fragment.getString(R.string.loading_map) }
            fragment.updateMapMarkers()
        }
    }
}
