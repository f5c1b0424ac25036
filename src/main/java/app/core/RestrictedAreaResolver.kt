package app.core

import android.util.Log
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.EndpointRefresher
import com.dalrinia.vpn.handler.EndpointResolver
import com.dalrinia.vpn.handler.RemoteConfigManager
import com.dalrinia.vpn.subscription.NetworkPolicyStore
import java.util.Collections

/**
 * Resolves a reachable endpoint for VPN launch.
 *
 * Endpoints whose resolve round failed are kept in `deadEndpoints` and
 * skipped on later runs; when every candidate is already marked dead, all of
 * them are probed anyway. When no known endpoint is reachable, Remote Config
 * is fetched and its endpoint list is tried instead.
 */
object RestrictedAreaResolver {
    /**
     * This set is shared process-wide and synchronized, so it stays valid if runs overlap; keys
     * use the domain:port form.
     */
    val deadEndpoints: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * The same domain on two ports gives two separate keys.
     */
    private fun endpointKey(endpoint: BundledConfigs.Endpoint): String =
        "${endpoint.domain}:${endpoint.port}"

    suspend fun resolveEndpoint(): BundledConfigs.Endpoint? {
        val parallelism = EndpointRefresher.getParallelProbeCount()
        val resolver = EndpointResolver(parallelCount = parallelism)
        val allEndpoints = EndpointRefresher.getAllEndpoints()

        // If every endpoint is already dead, all of them are probed so a launch is never left with
        // nothing to try.
        val candidates = if (deadEndpoints.isEmpty()) allEndpoints else {
            val filtered = allEndpoints.filterNot { endpointKey(it) in deadEndpoints }
            if (filtered.isEmpty()) {
                Log.w("RestrictedAreaResolver", "skipKnownDead: all ${allEndpoints.size} already marked dead \u2014 probing anyway")
                allEndpoints
            } else {
                filtered
            }
        }

        val initial = resolver.resolve(candidates)
        // A failed round marks every probed candidate dead.
        if (initial == null) {
            // This also re-marks candidates that were only probed through the all-dead fallback.
            for (ep in candidates) {
                deadEndpoints.add(endpointKey(ep))
            }
        }
        if (initial != null) return initial

        Log.w("RestrictedAreaResolver", "No reachable endpoint, trying Firebase RC fetch")
        // Fetch first so the direct IP and endpoints below come from the refreshed values.
        RemoteConfigManager.fetchAndActivate()

        // Pass the backend direct IP from Remote Config on to NetworkPolicyStore.
        NetworkPolicyStore.seedBackendDirectIp(RemoteConfigManager.getBackendDirectIp())
        val rcEndpoints = RemoteConfigManager.getEndpoints()
        // initial is null here, so this returns null.
        if (rcEndpoints.isEmpty()) return initial

        // The same all-dead fallback applies to the Remote Config list.
        val rcCandidates = if (deadEndpoints.isEmpty()) rcEndpoints else {
            val filtered = rcEndpoints.filterNot { endpointKey(it) in deadEndpoints }
            if (filtered.isEmpty()) rcEndpoints else filtered
        }
        val result = resolver.resolve(rcCandidates)
        // On failure the whole Remote Config list is marked dead.
        if (result == null) {
            for (ep in rcEndpoints) {
                deadEndpoints.add(endpointKey(ep))
            }
        }
        return result
    }
}
