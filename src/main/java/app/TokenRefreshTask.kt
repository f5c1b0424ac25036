package app

import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.CoroutineScope

/** Kind 7: the location list is stale; it is loaded again with [token] and the location row redrawn. */
class TokenRefreshTask(private val token: String, private val fragment: VpnFragment, continuation: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!VpnLocationStore.loadLocations(token)) return
        val ctx = fragment.context ?: return
        val entry = com.dalrinia.vpn.ui.VpnLocationActivity.currentLabel(ctx)
        fragment.binding?.layoutConnectIndicators?.let {
            it.tvLocationPrimary.text = entry.primary
            it.tvLocationSecondary.text = entry.secondary
        }
    }
}
