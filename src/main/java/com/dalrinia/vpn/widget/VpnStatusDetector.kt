package com.dalrinia.vpn.widget

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dalrinia.vpn.handler.V2RayServiceManager

/** Our running tunnel wins; otherwise a VPN transport on the active network is another app's VPN. */
object VpnStatusDetector {
    fun detect(context: Context): VpnStatus = try {
        if (V2RayServiceManager.isRunningPersistent()) VpnStatus.ASMO_ON
        else {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) VpnStatus.OTHER_VPN_ON else VpnStatus.OFF
        }
    } catch (e: Exception) {
        VpnStatus.UNKNOWN
    }
}
