/*
 * Watches an active VPN connection and, when health checks keep failing, switches the selected
 * server and restarts the matching service. startMonitoring registers a network callback and
 * starts an IO loop that calls checkConnectionHealth every minute, counting failures in
 * consecutiveFailures. Once the count reaches a screen-dependent threshold, and the grace period
 * and switch cooldown have passed, trySwitch picks either a higher-priority protocol variant or
 * the lowest-ping alternative, and switchToServer stops, reselects and restarts the service.
 * checkAndRepairNow and triggerManualSwitch reach the same switch path outside the loop, sharing
 * lastSwitchTime and isManualSwitchInProgress. stopMonitoring must run before startMonitoring can
 * arm a new loop and callback.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.PowerManager
import android.util.Log
import app.core.AnalyticsLogger
import app.core.HttpProbe
import app.core.StringTable
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.viewmodel.MainViewModel
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A singleton, so all monitoring state below is process-wide and is shared by the loop, the
 * network callback coroutines and UI callers.
 */
object AutoFailoverManager {
    private const val TAG = "AutoFailoverManager"

    /**
     * While the screen is off only every third loop runs a real check, so checks are then spaced
     * about 180 s apart.
     */
    private const val HEALTH_CHECK_INTERVAL_MS = 60000L

    // Minimum uptime before failover can trigger.
    private const val INITIAL_GRACE_PERIOD_MS = 30000L

    /**
     * Used as an upper bound on the proxy test delay: a positive delay of 15000 or more still
     * counts as unhealthy.
     */
    private const val CONNECTION_TIMEOUT_MS = 15000

    /**
     * With checks a minute apart, at least ten failed checks, and so at least about ten minutes of
     * failures, must occur before an automatic switch while the screen is on.
     */
    private const val CONSECUTIVE_FAILURES_THRESHOLD = 10

    /**
     * Measured from lastSwitchTime. It blocks both the loop's automatic switch and
     * checkAndRepairNow for two minutes after a successful switch.
     */
    private const val SWITCH_COOLDOWN_MS = 120000L

    // Only perform a health check every Nth cycle while the screen is off.
    private const val SCREEN_OFF_CHECK_INTERVAL = 3

    /**
     * The threshold is chosen from the screen state at decision time, so failures counted while
     * the screen was on also count here. Starting from zero with the screen off, checks run on
     * cycles 3 and 6, and the second failure triggers a switch after about six minutes.
     */
    private const val SCREEN_OFF_FAILURE_THRESHOLD = 2

    /**
     * Counts consecutive screen-off checks for SCREEN_OFF_CHECK_INTERVAL gating.
     */
    private val consecutiveScreenOffChecks = AtomicInteger(0)

    /**
     * The polling loop started by startMonitoring; only stopMonitoring cancels it.
     */
    private var monitoringJob: Job? = null
    private var manualSwitchJob: Job? = null
    private var immediateCheckJob: Job? = null
    /**
     * Replaced on every onAvailable event, so only the check for the most recent network change
     * keeps running.
     */
    internal var networkChangeJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The application context captured by startMonitoring and cleared by stopMonitoring. When it
     * is null, checkConnectionHealth falls back to the service instance.
     */
    private var monitoringContext: Context? = null
    private var currentSubscriptionId: String? = null
    private var currentProtocolIndex: Int = 0

    /**
     * Volatile because the IO loop reads it while start and stop write it from other threads.
     */
    @Volatile
    internal var isMonitoring = false

    /**
     * Starts at zero, so the first cooldown comparison always passes. It is set only after a
     * successful switch.
     */
    internal var lastSwitchTime: Long = 0

    /** Monitoring start time for grace period enforcement. */
    internal var monitoringStartTime: Long = 0

    /**
     * Written by the loop, by network-change coroutines and by switch callers; outside code can
     * only read it.
     */
    var consecutiveFailures: Int = 0
        internal set

    /**
     * True only while a triggerManualSwitch coroutine runs. The loop and checkAndRepairNow skip
     * their work while it is set.
     */
    @Volatile
    var isManualSwitchInProgress = false

    /**
     * Invoked on the main dispatcher after the new service start request, with the switched-to
     * guid as its first argument.
     */
    var onServerSwitched: (suspend (serverName: String, server: ProfileItem) -> Unit)? = null
    /**
     * Called from the monitoring loop on the IO dispatcher with every check result that was not
     * skipped, not on the main thread.
     */
    var onConnectionStatusChanged: ((isConnected: Boolean) -> Unit)? = null

    fun isMonitoringActive(): Boolean = isMonitoring

    /**
     * Checks if the device is in Doze mode.
     */
    private fun isDeviceInIdleMode(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isDeviceIdleMode
    }

    /**
     * Check if screen is on.
     */
    internal fun isScreenOn(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    /**
     * Check if current server uses TrustTunnel protocol.
     */
    private fun isTrustTunnelConfig(): Boolean {
        // Returns false when no server is selected or its config cannot be decoded.
        val currentConfig =
            MmkvManager.selectServer?.let {
                MmkvManager.decodeServerConfig(it)
            } ?: return false
        return currentConfig.configType == EConfigType.TRUSTTUNNEL
    }

    /**
     * Checks TrustTunnel service health via settings flags.
     *
     * TrustTunnelVpnService owns health monitoring and its own restart logic;
     * this class only reads the exported settings flag.
     *
     * Returns true if the VPN is expected to be running.
     */
    private suspend fun checkTrustTunnelHealth(): Boolean {
        // Reads only the stored flag and sends no network request. A stored true is reported as
        // healthy.
        return MmkvManager.decodeSettingsBool("tt_vpn_was_running")
    }

    /**
     * Health check with safety validations.
     *
     * Checks performed in order:
     * 1. Idle state check
     * 2. Screen state check + SCREEN_OFF_CHECK_INTERVAL gate
     * 3. Network availability check
     * 4. TrustTunnel: exported service state
     * 5. Others: connection test through the local proxy port, then a real connectivity check
     *
     * @return true if healthy, false if failed, null if skipped
     */
    internal suspend fun checkConnectionHealth(): Boolean? {
        // Prefers the context stored by startMonitoring and falls back to the running service
        // instance. If neither exists, the check returns null, so no failure is counted.
        val context = monitoringContext ?: try {
            createSimpleContext()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Health check skipped: no context available")
            return null
        }

        try {
            // Skip health checks while the device is in idle mode
            if (isDeviceInIdleMode(context)) {
                // Null means skipped: the loop continues without touching consecutiveFailures or
                // calling onConnectionStatusChanged.
                return null
            }

            // Screen-off performs health checks only every Nth cycle
            if (!isScreenOn(context)) {
                // For example, screen-off counts 1 and 2 return null, count 3 runs the check,
                // counts 4 and 5 skip, and count 6 runs.
                val count = consecutiveScreenOffChecks.incrementAndGet()
                if (count % SCREEN_OFF_CHECK_INTERVAL != 0) {
                    return null
                }
                Log.d(TAG, "Screen-off health check (cycle $count)")
            } else {
                // Resetting here makes each new screen-off period skip two cycles again before its
                // first check.
                consecutiveScreenOffChecks.set(0)
            }

            // Check network availability
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the check is skipped, so being offline is never counted as a
            // tunnel failure.
            val activeNetwork = connectivityManager.activeNetwork ?: return null
            val caps = connectivityManager.getNetworkCapabilities(activeNetwork)

            // Require INTERNET + VALIDATED
            if (caps == null ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                // A network without INTERNET and VALIDATED capabilities is also treated as
                // skipped, not failed.
                return null
            }

            val isTrustTunnel = isTrustTunnelConfig()

            if (!isTrustTunnel) {
                // Test connection through the local proxy port
                val port = SettingsManager.httpPort
                // Only the first element of the returned pair is used, and it is taken as the
                // measured delay in milliseconds.
                val delay = SpeedtestManager.testConnection(context, port).first
                // For example, a delay of 0 or below gives false, 15000 gives false, and 800 gives
                // true.
                val isConnected = delay > 0 && delay < CONNECTION_TIMEOUT_MS.toLong()

                // The proxy may be reachable while the tunnel itself is broken,
                // so also perform a real request.
                if (isConnected) {
                    // The second probe runs only after the proxy test passed; a failed proxy test
                    // falls through to return false directly.
                    val url = StringTable.getBaseUrl() + "/ping"
                    val realConnected = try {
                        val conn = HttpProbe.open(
                            url,
                            0,
                            5000,
                            5000,
                            false
                        )
                        if (conn != null) {
                            // disconnect runs in finally so the connection is released even when
                            // reading responseCode throws. That exception is then caught below and
                            // turns into false.
                            val code = try { conn.responseCode } finally { conn.disconnect() }
                            // Any HTTP answer from 200 to 499, 404 included, counts as reachable.
                            // A 5xx answer or no connection counts as broken.
                            code in 200..499
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        false
                    }
                    if (!realConnected) {
                        Log.w(TAG, "Proxy alive but tunnel broken (real connectivity check failed)")
                        return false
                    }
                }

                // Reaching here with isConnected false returns false, which the loop counts as a
                // failure.
                return isConnected
            } else {
                // Health state is read from the settings flag written by TrustTunnelVpnService.
                return checkTrustTunnelHealth()
            }
        } catch (e: Exception) {
            // Exceptions are classified by message: text containing "context" or "service", in any
            // case, or any IllegalStateException becomes a skip. Every other exception counts as a
            // failure, so an IOException mentioning "service" is skipped.
            val errLower = e.message?.lowercase() ?: ""
            // Suppress internal context/service errors that are unrelated to connection health
            if (errLower.contains("context") ||
                errLower.contains("service") ||
                e is IllegalStateException
            ) {
                Log.w(TAG, "Health check skipped due to internal error: ${e.message}")
                return null
            }
            Log.e(TAG, "Health check failed with exception", e)
            return false
        }
    }

    /**
     * Create simple context for service access.
     */
    private fun createSimpleContext(): Context {
        // The IllegalStateException thrown below when there is no holder or no instance is turned
        // into a skip by checkConnectionHealth and is caught in stopMonitoring.
        val ref = TrustTunnelServiceManager.serviceControl
        if (ref != null) {
            val control = ref.get()
            if (control != null) {
                return control as TrustTunnelVpnService
            }
        }
        throw IllegalStateException("No service context available")
    }

    /**
     * Returns servers other than the current one, limited to the given subscription
     * (or to servers without a subscription when none is given). "fast" servers are skipped.
     */
    private fun getAlternativeServers(currentGuid: String, subscriptionId: String?): List<Pair<String, ProfileItem>> {
        // The current server and remarks containing "fast" are always excluded. With a
        // subscription "A", only profiles of "A" are kept. With a null or empty subscription, only
        // profiles without one are kept.
        val result = ArrayList<Pair<String, ProfileItem>>()
        for (guid in MmkvManager.decodeServerList()) {
            if (guid == currentGuid) {
                continue
            }
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            if (profile.remarks?.contains("fast", ignoreCase = true) == true) {
                continue
            }
            val profileSubscriptionId = profile.subscriptionId
            if (!subscriptionId.isNullOrEmpty()) {
                if (profileSubscriptionId == subscriptionId) {
                    result.add(guid to profile)
                }
                continue
            }
            if (!profileSubscriptionId.isNullOrEmpty()) {
                continue
            }
            result.add(guid to profile)
        }
        return result
    }

    /**
     * Returns servers of the given protocol group, ordered by protocol priority.
     */
    private fun getProtocolVariants(protocolGroup: String): List<Pair<String, ProfileItem>> {
        // The current server is included here, because trySwitch compares priorities against it
        // rather than filtering it out.
        val result = ArrayList<Pair<String, ProfileItem>>()
        for (guid in MmkvManager.decodeServerList()) {
            val profile = MmkvManager.decodeServerConfig(guid)
            if (profile == null || profile.protocolGroup != protocolGroup) {
                continue
            }
            if (profile.remarks?.contains("fast", ignoreCase = true) == true) {
                continue
            }
            result.add(guid to profile)
        }
        // Ascending order lets trySwitch take the first entry above the current priority, which is
        // the next-higher one. sortedBy is stable, so equal priorities keep list order.
        return result.sortedBy { it.second.protocolPriority }
    }

    /**
     * Picks the server with the lowest positive TCP ping.
     */
    private suspend fun findBestServer(servers: List<Pair<String, ProfileItem>>): Pair<String, ProfileItem>? {
        var best: Pair<String, ProfileItem>? = null
        // Starting at Long.MAX_VALUE means the first positive latency always wins. On a tie, the
        // earlier server is kept because the comparison is strict.
        var bestLatency = Long.MAX_VALUE
        for ((guid, profile) in servers) {
            // Profiles without a host or port are skipped. A non-numeric port throws in toInt, and
            // that error is caught and logged below.
            val server = profile.server ?: continue
            val serverPort = profile.serverPort ?: continue
            try {
                val latency = SpeedtestManager.tcping(server, serverPort.toInt())
                if (latency > 0 && latency < bestLatency) {
                    best = guid to profile
                    bestLatency = latency
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to test server ${profile.remarks}", e)
            }
        }
        return best
    }

    /**
     * Tries the next protocol variant of the current server first, then the best alternative server.
     */
    internal suspend fun trySwitch(context: Context): Boolean {
        // TrustTunnel servers are never switched from here, because that service restarts itself.
        if (isTrustTunnelConfig()) {
            return false
        }
        // Prevents starting a second switch while one is already flagged on the view model.
        if (MainViewModel.instance?.isSwitchingServer?.value == true) {
            return false
        }
        val currentGuid = MmkvManager.selectServer ?: return false
        val currentProfile = MmkvManager.decodeServerConfig(currentGuid) ?: return false

        val protocolGroup = currentProfile.protocolGroup
        if (protocolGroup != null) {
            val variants = getProtocolVariants(protocolGroup)
            val currentPriority = currentProfile.protocolPriority
            // For example, with variant priorities 0, 1 and 2 and a current priority of 1, the
            // variant with priority 2 is picked. At priority 2 none is found, so alternative
            // servers are tried.
            val next = variants.firstOrNull { it.second.protocolPriority > currentPriority }
            if (next == null) {
                Log.d(TAG, "No more protocol variants available, will try alternative servers")
            } else {
                val server = next.second.server
                val port = next.second.serverPort?.toIntOrNull()
                if (server != null && port != null) {
                    val latency = SpeedtestManager.tcping(server, port)
                    // An unreachable next variant falls through to alternative servers; later
                    // variants are not tried.
                    if (latency > 0) {
                        currentProtocolIndex = next.second.protocolPriority
                        return switchToServer(context, next.first, next.second)
                    }
                    Log.w(TAG, "Fallback protocol ${next.second.remarks} is not reachable")
                }
            }
        }

        currentProtocolIndex = 0
        val alternatives = getAlternativeServers(currentGuid, currentProfile.subscriptionId)
        if (alternatives.isEmpty()) {
            Log.w(TAG, "No alternative servers available for failover")
            return false
        }
        // Each alternative is pinged one after another, so this suspends for the sum of all ping
        // times.
        val best = findBestServer(alternatives)
        if (best == null) {
            Log.w(TAG, "All alternative servers failed connectivity test")
            return false
        }
        return switchToServer(context, best.first, best.second)
    }

    /**
     * Stops the running service, waits for it to go down, selects the new server and starts again.
     */
    internal suspend fun switchToServer(context: Context, guid: String, profile: ProfileItem): Boolean {
        return try {
            // Captured before the selection is overwritten, for the analytics event.
            val previousServer = MmkvManager.selectServer ?: "unknown"
            val isTargetTrustTunnel = profile.configType == EConfigType.TRUSTTUNNEL
            // Evaluated before the new selection is written, so this reflects the old server.
            // After the next line, isTrustTunnelConfig reflects the target.
            val wasTrustTunnel = isTrustTunnelConfig()
            // The selection is written before the restart so the service starts with the new
            // server.
            MmkvManager.selectServer = guid

            val timeoutMs = 5000L
            val pollIntervalMs = 100L
            var waitedMs = 0L

            // postValue is used because this may run on an IO thread. trySwitch's guard sees true
            // afterwards.
            MainViewModel.instance?.isSwitchingServer?.postValue(true)

            if (wasTrustTunnel) {
                withContext(Dispatchers.Main) {
                    TrustTunnelServiceManager.stopService(context)
                }
                // Polls every 100 ms for at most 5000 ms, which is up to 50 polls.
                while (MmkvManager.decodeSettingsBool("tt_vpn_was_running") && waitedMs < timeoutMs) {
                    delay(pollIntervalMs)
                    waitedMs += pollIntervalMs
                }
                TrustTunnelServiceManager.resetState()
            } else {
                withContext(Dispatchers.Main) {
                    V2RayServiceManager.stopVService(context)
                }
                while (V2RayServiceManager.isRunningPersistent() && waitedMs < timeoutMs) {
                    delay(pollIntervalMs)
                    waitedMs += pollIntervalMs
                }
            }

            // waitedMs reaches timeoutMs only after all 50 polls ran; the start is attempted even
            // then.
            if (waitedMs >= timeoutMs) {
                Log.w(TAG, "Service still running after ${timeoutMs}ms, forcing start anyway")
            }
            // Fixed pause between the stop and the start.
            delay(500L)

            withContext(Dispatchers.Main) {
                // Re-read after the selection changed, so the target's service type is started.
                if (isTrustTunnelConfig()) {
                    TrustTunnelServiceManager.startService(context)
                } else {
                    V2RayServiceManager.startVService(context)
                }
            }

            withContext(Dispatchers.Main) {
                // Set directly on the main dispatcher, unlike the postValue calls elsewhere.
                MainViewModel.instance?.isSwitchingServer?.value = false
                onServerSwitched?.invoke(guid, profile)
            }

            // Logs the failure count at switch time; the callers reset the count after a success.
            AnalyticsLogger.logVpnFailover(consecutiveFailures, previousServer, guid)
            delay(1000L)

            // After a one-second wait, success requires the target service to report running. A
            // false result leaves lastSwitchTime unchanged in the callers, so no cooldown applies.
            val running = if (isTargetTrustTunnel) {
                TrustTunnelServiceManager.isRunning()
            } else {
                V2RayServiceManager.isRunning()
            }
            if (!running) {
                Log.e(TAG, "Service failed to start after switch!")
                return false
            }
            true
        } catch (e: Exception) {
            // The new selection written above stays in place; only the switching flag is cleared.
            Log.e(TAG, "Failed to switch server", e)
            MainViewModel.instance?.isSwitchingServer?.postValue(false)
            false
        }
    }

    /**
     * Start monitoring when VPN connects.
     */
    @Synchronized
    fun startMonitoring(context: Context) {
        // The preference defaults to true when absent. When it is disabled, nothing is registered
        // and isMonitoring stays false.
        if (!MmkvManager.decodeSettingsBool("pref_auto_failover_enabled", true)) {
            return
        }

        // The context is refreshed even when monitoring is already active, before the early return
        // below.
        monitoringContext = context.applicationContext

        // A repeated call creates neither a second loop nor a second callback.
        if (isMonitoring) {
            return
        }
        isMonitoring = true
        consecutiveFailures = 0
        consecutiveScreenOffChecks.set(0)
        currentProtocolIndex = 0
        monitoringStartTime = System.currentTimeMillis()

        currentSubscriptionId = MmkvManager.selectServer?.let {
            MmkvManager.decodeServerConfig(it)?.subscriptionId
        }

        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Each newly available network cancels the previous job, resets the failure count
                // and runs an immediate check. That check returns early during the grace period or
                // cooldown.
                override fun onAvailable(network: Network) {
                    val monitored = monitoringContext ?: return
                    networkChangeJob?.cancel()
                    networkChangeJob = CoroutineScope(Dispatchers.IO).launch {
                        consecutiveFailures = 0
                        checkAndRepairNow(monitored)
                    }
                }
            }
            // NOT_VPN makes the callback follow underlying networks, not the VPN's own network.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // A registration failure is only logged; the polling loop still starts.
            connectivityManager.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback", e)
        }

        // Runs in a standalone IO scope that is not tied to any lifecycle, so only stopMonitoring
        // ends it.
        monitoringJob = CoroutineScope(Dispatchers.IO).launch {
            while (isMonitoring) {
                // Sleeping first means the first check runs 60 s after start, already past the 30
                // s grace period.
                delay(HEALTH_CHECK_INTERVAL_MS)
                if (!isMonitoring || isManualSwitchInProgress) {
                    continue
                }
                // A skipped check leaves the failure counter unchanged.
                val healthy = checkConnectionHealth() ?: continue
                onConnectionStatusChanged?.invoke(healthy)
                if (healthy) {
                    consecutiveFailures = 0
                    continue
                }
                consecutiveFailures++
                val threshold = if (isScreenOn(context)) {
                    CONSECUTIVE_FAILURES_THRESHOLD
                } else {
                    SCREEN_OFF_FAILURE_THRESHOLD
                }
                val now = System.currentTimeMillis()
                // For example, with the screen on, the tenth failure, the grace period passed and
                // lastSwitchTime at zero, trySwitch runs. If it fails, the counter stays at or
                // above the threshold, so every later failed check retries.
                if (consecutiveFailures >= threshold &&
                    now - monitoringStartTime >= INITIAL_GRACE_PERIOD_MS &&
                    now - lastSwitchTime >= SWITCH_COOLDOWN_MS
                ) {
                    if (trySwitch(context)) {
                        // The cooldown starts only after a successful switch.
                        lastSwitchTime = System.currentTimeMillis()
                        consecutiveFailures = 0
                    }
                }
            }
        }
    }

    /**
     * Stop monitoring when VPN disconnects.
     */
    @Synchronized
    fun stopMonitoring() {
        // Clearing the flag first makes the loop and checkAndRepairNow stop acting even before
        // their jobs observe cancellation.
        isMonitoring = false
        monitoringJob?.cancel()
        monitoringJob = null
        manualSwitchJob?.cancel()
        manualSwitchJob = null
        networkChangeJob?.cancel()
        networkChangeJob = null
        immediateCheckJob?.cancel()
        immediateCheckJob = null
        consecutiveFailures = 0
        consecutiveScreenOffChecks.set(0)
        currentProtocolIndex = 0

        // Unregisters with the stored context or the service instance. The callback reference is
        // dropped even when unregistering fails.
        networkCallback?.let { callback ->
            try {
                val safeContext = monitoringContext ?: createSimpleContext()
                val cm = safeContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister network callback: ${e.message}")
            }
            networkCallback = null
        }

        monitoringContext = null
    }

    /**
     * Triggers an immediate health check outside the regular monitoring interval,
     * respecting the grace period, manual switches and the switch cooldown.
     */
    fun checkAndRepairNow(context: Context) {
        // Returns early while monitoring is off or while the selected server is TrustTunnel.
        if (!isMonitoring || isTrustTunnelConfig()) return

        val now = System.currentTimeMillis()
        // Safety checks for lifecycle and boundaries
        if (now - monitoringStartTime < INITIAL_GRACE_PERIOD_MS) return
        if (isManualSwitchInProgress) return
        if (now - lastSwitchTime < SWITCH_COOLDOWN_MS) return

        val appContext = context.applicationContext
        // Cancels an earlier immediate check so only one runs at a time.
        immediateCheckJob?.cancel()
        immediateCheckJob = CoroutineScope(Dispatchers.IO).launch {
            val healthy = checkConnectionHealth()
            // Only an explicit false triggers a switch, and unlike the loop there is no failure
            // threshold: one failed check is enough.
            if (healthy == false && !isManualSwitchInProgress) {
                if (trySwitch(appContext)) {
                    lastSwitchTime = System.currentTimeMillis()
                    consecutiveFailures = 0
                }
            }
        }
    }

    /**
     * Manually trigger server switch (for UI button).
     */
    fun triggerManualSwitch(context: Context) {
        // Repeated taps are ignored while a manual switch is still running.
        if (manualSwitchJob?.isActive == true) return
        manualSwitchJob =
            CoroutineScope(Dispatchers.IO).launch {
                isManualSwitchInProgress = true
                try {
                    // Manual switches bypass the grace period and cooldown, but a success still
                    // sets lastSwitchTime, so automatic switching then waits two minutes.
                    if (trySwitch(context)) {
                        lastSwitchTime = System.currentTimeMillis()
                    }
                } finally {
                    // The flag is cleared in finally, so it resets even on exception or
                    // cancellation.
                    isManualSwitchInProgress = false
                }
            }
    }
}
