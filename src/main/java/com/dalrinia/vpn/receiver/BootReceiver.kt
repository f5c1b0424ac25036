/*
 * Starts the VPN service after the device finishes booting, but only when the stored settings ask
 * for it. The receiver reads the start-on-boot flag and the last selected server from MmkvManager.
 * It stops early if the user switched the VPN off, or if the selection's subscription URL is a
 * bundled one. Otherwise it calls V2RayServiceManager.startVService.
 */
package com.dalrinia.vpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.handler.V2RayServiceManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or any action other than ACTION_BOOT_COMPLETED ends the call with no
        // effect.
        if (context != null && intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            val lastConfig = MmkvManager.getSelectServer()
            val startOnBoot = MmkvManager.decodeStartOnBoot()

            // Both conditions are needed: the flag alone with no saved selection, or a selection
            // with the flag off, starts nothing.
            if (startOnBoot && !lastConfig.isNullOrEmpty()) {
                // Boot must not override a deliberate user disconnect: if the user turned the VPN off, stay off.
                if (UserVpnIntent.isDisabledByUser()) {
                    Log.w("BootReceiver", "start-on-boot: the person switched VPN off — not starting")
                    return
                }
                // Never auto-start a selection that belongs to the bundled service account.
                val profile = lastConfig?.let { MmkvManager.decodeServerConfig(it) }
                // When the profile or its subscriptionId is missing, sub stays null and
                // isBundledUri receives a null URL.
                val sub = profile?.subscriptionId
                    ?.let { MmkvManager.decodeSubscription(it) }
                if (BundledConfigs.isBundledUri(sub?.url)) {
                    Log.w("BootReceiver", "start-on-boot: selection is the bundled service account — refusing")
                    return
                }
                V2RayServiceManager.startVService(context)
            }
        }
    }
}
