package com.dalrinia.vpn.handler

import app.core.ForegroundServiceHelper
import app.core.ToastHelper
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.site.R

object V2RayServiceManager {

    // Stop reasons that are ignored while the ASMO (third-party) VPN is running.
    private val ASMO_ONLY_STOPS = setOf(
        "reconnect",
        "failover",
        "subscription_cancelled",
        "account_changed",
        "personal_config_received",
        "no_personal_config",
        "no_traffic",
        "config_deleted",
    )

    const val THIRD_PARTY = "third_party"

    // Only TrustTunnel servers are runnable; anything that needs xray reports this instead.
    const val XRAY_DISABLED = "xray_disabled"


    /**
     * Common "start this context" logic shared by start/toggle flows.
     */
    private fun startContextService(context: Context) {
        // Cleared on every start, including the third-party early return.
        UserVpnIntent.clear()

        // ASMO manages its own server selection — bypass config/TrustTunnel routing
        if (ThirdPartyVpn.inUse()) {
            // Reset any pending start debounce
            TrustTunnelServiceManager.resetStartDebounce()
            // Stop any still-running TrustTunnel service before ASMO starts.
            stopOldTrustTunnel(context)
            ThirdPartyVpn.start(context)
            return
        }

        val guid = MmkvManager.getSelectServer()
        if (guid.isNullOrEmpty()) {
            Log.w("com.dalrinia.vpn.site", "startContextService: no server selected")
            ForegroundServiceHelper.sendToUi(context, 32, "no_server")
            return
        }

        val config = MmkvManager.decodeServerConfig(guid)
        if (config == null) {
            Log.w("com.dalrinia.vpn.site", "startContextService: config is null for guid=$guid")
            ForegroundServiceHelper.sendToUi(context, 32, "invalid_config")
            return
        }

        // Check if this is a TrustTunnel config
        if (config.configType == EConfigType.TRUSTTUNNEL) {
            startTrustTunnelSync(context, guid)
            return
        }

        // Any other (xray-based) config — the xray engine is disabled in this
        // build. Don't crash or silently fail; tell the UI why.
        Log.w("com.dalrinia.vpn.site", "startContextService: ${config.configType} needs xray, which is disabled")
        ForegroundServiceHelper.sendToUi(context, 32, XRAY_DISABLED)
    }

    /**
     * Synchronous TrustTunnel start — no coroutine needed.
     * Stops a running ASMO VPN and the old TrustTunnel service (if running),
     * then starts the new one synchronously.
     */
    private fun startTrustTunnelSync(context: Context, guid: String) {
        // Skip duplicate start requests.
        if (TrustTunnelServiceManager.isDuplicateStart()) return

        // Stop ASMO if it is running
        if (ThirdPartyVpn.isRunning) {
            ThirdPartyVpn.stop(context, "reconnect", 3000L)
        }

        // Clears a leftover flag before starting, so isRunningPersistent does not report an
        // earlier session.
        MmkvManager.decodeSettingsBool("vpn_was_running")
            .let { if (it) MmkvManager.encodeSettings("vpn_was_running", false) }

        stopOldTrustTunnel(context)

        // Start the new TrustTunnel service synchronously.
        TrustTunnelServiceManager.startService(context, guid)
    }

    fun startVService(context: Context, guid: String? = null) {
        if (guid != null) {
            // Stored first because startContextService reads it back with getSelectServer. Null
            // keeps the current selection.
            MmkvManager.setSelectServer(guid)
        }
        startContextService(context)
    }

    /**
     * Start VPN from the Quick Settings Tile.
     * @param context Service context
     * @return true if start initiated; false if no server is selected (a toast is shown)
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        // Matches startContextService: third-party mode needs no selected server. Otherwise this
        // returns false before any state changes.
        if (!ThirdPartyVpn.inUse() &&
            MmkvManager.getSelectServer().isNullOrEmpty()) {
            ToastHelper.show(context,
                R.string.app_tile_first_use)
            return false
        }
        // The tile is a manual connect → hand the VPN service over to the user.
        ForeignVpn.userTakesOver(context, afterToggle = true)
        startContextService(context)
        return true
    }

    /**
     * Best-effort stop of any running TrustTunnel VPN service, waiting for its
     * running flag to clear. Cheap no-op when nothing is running.
     */
    private fun stopOldTrustTunnel(context: Context) {
        // When the flag is false, no stop command is sent and there is no wait or sleep.
        if (!MmkvManager.decodeSettingsBool("tt_vpn_was_running")) return
        // Stop old TrustTunnel via an explicit Intent.
        ForegroundServiceHelper.sendToService(
            /* cmd */ 4,
            /* ctx */ context,
            /* reason */ "reconnect",
        )
        try {
            val service = Intent(context.applicationContext, TrustTunnelVpnService::class.java)
            context.stopService(service)
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to stop old TrustTunnel service", e)
        }
        TrustTunnelServiceManager.resetState()
        // Wait for the old TrustTunnel to report that it has stopped.
        if (!waitForMmkvStateBlocking("tt_vpn_was_running", false, 3000)) {
            // Force the MMKV state on timeout.
            Log.w("com.dalrinia.vpn.site", "stopOldTrustTunnel: old TrustTunnel did not stop cleanly, forcing MMKV state")
            MmkvManager.encodeSettings("tt_vpn_was_running", false)
        }
        // Let the old TUN detach before the next start.
        try { Thread.sleep(800L) } catch (_: InterruptedException) {}
    }

    fun stopVService(context: Context, reason: String = "unspecified") {
        TrustTunnelServiceManager.resetStartDebounce()
        if (reason == "user_switched_off") {
            // User explicitly switched VPN OFF: end the connect series as cancelled by the user.
            ConnectSeries.markOff()
            ConnectSeries.end(context, "cancelled", "user")
        }
        when {
            // ASMO owns the VpnService; ASMO-only stop reasons are ignored while it runs.
            ThirdPartyVpn.isRunning -> {
                // Returning here leaves the third-party VPN running. Any other reason stops it.
                if (reason in ASMO_ONLY_STOPS) return
                ThirdPartyVpn.stop(context, reason)
            }
            // Stop by explicit Intent.
            MmkvManager.decodeSettingsBool("tt_vpn_was_running") -> {
                ForegroundServiceHelper.sendToService(
                    /* cmd */ 4,
                    /* ctx */ context,
                    /* reason */ reason,
                )
                try {
                    context.stopService(
                        Intent(context.applicationContext, TrustTunnelVpnService::class.java)
                    )
                } catch (e: Exception) {
                    Log.e("com.dalrinia.vpn.site", "stopVService: failed to stop TrustTunnel via intent", e)
                }
            }
            // Clear the stale flag and notify the UI.
            MmkvManager.decodeSettingsBool("vpn_was_running") -> {
                MmkvManager.encodeSettings("vpn_was_running", false)
                ForegroundServiceHelper.sendToUi(context, 41, "")
            }
            else -> {
                Log.w("com.dalrinia.vpn.site", "stopVService: no active VPN service (MMKV), notifying UI directly")
                ForegroundServiceHelper.sendToUi(context, 41, "")
            }
        }
    }

    /**
     * Polls the flag every 100 ms until it equals expected or timeoutMs has passed, then reports
     * whether it matches. An interrupt ends the wait early, so false can come back before the
     * timeout. A 3000 ms timeout allows about 30 polls.
     */
    private fun waitForMmkvStateBlocking(
        key: String,
        expected: Boolean,
        timeoutMs: Long
    ): Boolean {
        val start = System.currentTimeMillis()
        while (MmkvManager.decodeSettingsBool(key) != expected &&
               System.currentTimeMillis() - start < timeoutMs) {
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                break
            }
        }
        val settled = MmkvManager.decodeSettingsBool(key) == expected
        val elapsed = System.currentTimeMillis() - start
        return settled
    }

    fun getRunningServerName(): String {
        // A running third-party VPN also gives an empty name.
        return if (TrustTunnelServiceManager.isRunning()) {
            TrustTunnelServiceManager.runningServerName
        } else {
            ""
        }
    }

    fun isRunning(): Boolean {
            return TrustTunnelServiceManager.isRunning() || ThirdPartyVpn.isRunning
        }

    /**
     * The flags outlive in-memory state, so this can be true while isRunning is false.
     */
    fun isRunningPersistent(): Boolean =
            MmkvManager.decodeSettingsBool("vpn_was_running") ||
                MmkvManager.decodeSettingsBool("tt_vpn_was_running") ||
                ThirdPartyVpn.isRunning

}
