package app.core

import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.ClientPolicy
import com.dalrinia.vpn.handler.ConnectNotice
import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.viewmodel.MainViewModel

/**
 * Derives the connect-button display state from the live connection state and the stored servers.
 *
 * Reads live connection state from [AutoSetupState.viewModel], which may be null.
 */
object ConnectButtonStateResolver {

    /**
     * Checks run in priority order and the first match wins, so reordering them changes which
     * state shows when several conditions hold at once.
     */
    fun resolve(): DisplayState {
        val vm = AutoSetupState.viewModel
        val liveState = vm?.connectionState?.value

        // 0. Connecting or verifying always shows "Connecting...".
        if (liveState == "connecting" || liveState == "verifying") return ConnectingState

        // When the daily limit is exhausted, decide the state from ClientPolicy BEFORE the plain
        // Connected/Disconnected checks.
        val limitExhausted = vm?.isLimitExhausted() == true
        if (limitExhausted && !MainViewModel.hasUnprotectedSubscription()) {
            // Running services also count as active, so a null or lagging view model still yields
            // the connected look when the limit is exhausted.
            val reallyActive = (liveState == "connected" || liveState == "connecting" || liveState == "verifying") ||
                (vm?.vpnActive?.value == true) ||
                V2RayServiceManager.isRunning() || TrustTunnelServiceManager.isRunning()
            return if (reallyActive) {
                if (ClientPolicy.INSTANCE.showLimitSpeedNotice) SpeedLimitState else ConnectedState
            } else {
                LimitReachedState.DAILY_LIMIT
            }
        }

        when (liveState) {
            "connecting", "verifying" -> return ConnectingState
            "connected" -> return ConnectedState
            "disconnecting" -> return DisconnectingState
        }

        // 1.5. Failover endpoint active: show the subscribed state.
        if (vm?.failoverActive?.value == true) return ServerSubscribedState

        // 1. Servers that all come from bundled subscriptions do not count as real servers.
        val groups = MmkvManager.decodeSubscriptions()
        // Ids of subscriptions whose URL is bundled; servers from these do not count as real
        // servers.
        val bundledSubIds = groups
            .filter { BundledConfigs.isBundledUri(it.second.url) }
            .map { it.first }
            .toSet()
        val hasUnprotectedServer = MmkvManager.decodeServerList().any { guid ->
            val profile = MmkvManager.decodeServerConfig(guid)
            val subId = profile?.subscriptionId
            // A missing profile or one without a subscription id counts as a real server, so any
            // such entry passes this check.
            subId == null || subId !in bundledSubIds
        }
        if (!hasUnprotectedServer) {
            // No real servers; the setup step decides which empty state is shown.
            return if (AutoSetupState.serverStepActive) NoServerState else NoServerSelectedState
        }

        // 2. Server selected?
        val guid = MmkvManager.getSelectServer()
        if (guid.isNullOrEmpty()) return if (AutoSetupState.serverStepActive) NoServerState else NoServerSelectedState

        // 2.1. GUID points to a profile that no longer exists or has incomplete fields.
        val profile = MmkvManager.decodeServerConfig(guid)
        // A missing host or port always gives NoServerState, regardless of serverStepActive, unlike an
        // empty selection.
        if (profile == null || profile.server.isNullOrEmpty() || profile.serverPort.isNullOrEmpty()) {
            LogHelper.warn("selected guid=", guid, " has incomplete config", tag = "ConnectBtnState")
            return NoServerState
        }

        // Auto-setup gave up: show the connection problem instead of the idle state.
        if (ConnectSeries.gaveUp()) {
            // Called on every resolve while the series has given up, so it runs each time the
            // state is derived.
            ConnectNotice.noConnectionShown(appContext)
            return NoConnectionState
        }

        // Reached only with nothing live, no failover, and a complete selected profile.
        return IdleState
    }
}
