/*
 * Looks up the user's location for the speed test, restarts the tunnel client after a short delay,
 * and fetches the tunnel's exit location for display. Locations are shared through the view
 * model's extraLive map, which loadLocation reads first and fills after a lookup with coordinates,
 * so repeat calls skip the network. UI updates in refreshTunnelExitInfo are switched to the main
 * thread.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.ClientPublicIP
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.IPInfoResponse
import com.dalrinia.vpn.subscription.getIPInfo
import com.dalrinia.vpn.subscription.getIPInfoForServer
import com.dalrinia.vpn.subscription.getTunneledIPInfo
import com.dalrinia.vpn.ui.SpeedTestFragment
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun SpeedTestFragment.loadLocation(useServerIp: Boolean) {
    val cached = getViewModel().extraLive.value

    // The cache counts only if both lat and lon are present; values of the wrong type become null
    // through the safe casts, and the IP comes from "query" before "ip".
    if (cached != null && cached["lat"] != null && cached["lon"] != null) {
        userLatitude = cached["lat"] as? Double
        userLongitude = cached["lon"] as? Double
        userLabel = cached["city"] as? String
        deviceIp = cached["query"] as? String ?: cached["ip"] as? String
        return
    }

    if (useServerIp) {
        val ip = ClientPublicIP.ip ?: return
            var info: IPInfoResponse? = null
            // Lookup errors are swallowed, leaving info null; then, as with missing coordinates,
            // nothing is set and stopped stays unchanged.
            kotlin.runCatching {
                info = ApiService.getIPInfoForServer(ip)
            }
            val resolved = info
            if (resolved != null && resolved.lat != null && resolved.lon != null) {
                userLatitude = resolved.lat
                userLongitude = resolved.lon
                userLabel = resolved.city
                deviceIp = ip
                getViewModel().extraLive.postValue(mapOf(
                    "lat" to resolved.lat,
                    "lon" to resolved.lon,
                    "city" to (resolved.city ?: ""),
                    "query" to ip
                ))
                getViewModel().stopped = true
            }
    } else {
        var info = ApiService.getIPInfo()
        // A failed lookup returns before stopped is set, while missing coordinates still set the
        // fields to null and stop.
        if (info == null) return
        userLatitude = info.lat
        userLongitude = info.lon
        userLabel = info.city
        deviceIp = info.ip
        // The result is cached only when both coordinates are present, so a later call looks
        // them up again otherwise.
        if (info.lat != null && info.lon != null) {
            getViewModel().extraLive.postValue(mapOf(
                "lat" to (info.lat ?: 0.0),
                "lon" to (info.lon ?: 0.0),
                "city" to (info.city ?: ""),
                "query" to (info.ip ?: "")
            ))
        }
        getViewModel().stopped = true
    }
}

suspend fun TrustTunnelVpnService.reconnect(
    config: String?,
    configSeq: String?,
    socksServer: Boolean
) {
    delay(500L)
    restarting = false
    // restarting is cleared before this check, so a shutdown during the delay cancels the restart
    // without leaving the flag set.
    if (shuttingDown) return
    lastConnectAttemptMs = System.currentTimeMillis()
    trigger = "reconnect"
    restartClient(config, configSeq, socksServer)
}

suspend fun VpnFragment.refreshTunnelExitInfo(connected: Boolean) {
    val info = kotlin.jvm.internal.Ref.ObjectRef<IPInfoResponse?>()
    try {
        info.element = ApiService.getTunneledIPInfo()
        val missingCoords = info.element == null ||
            info.element?.lat == null || info.element?.lon == null
        var host: String? = null
        if (missingCoords) {
            val guid = MmkvManager.getSelectServer()
            host = guid?.let { MmkvManager.decodeServerConfig(it)?.server }
            if (!host.isNullOrBlank()) {
                val resolved = ApiService.getIPInfoForServer(host)
                if (resolved != null && resolved.lat != null && resolved.lon != null) {
                    info.element = resolved
                }
            }
        }
        withContext(Dispatchers.Main) {
            updateTunneledExitDisplay(connected, info.element)
        }
    } catch (e: Exception) {
        Log.e("VpnFragment", "Failed to fetch tunneled exit info", e)
        withContext(Dispatchers.Main) {
            showTunneledExitInfoFailed(connected)
        }
    }
}
