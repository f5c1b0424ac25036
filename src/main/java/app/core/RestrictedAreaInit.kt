package app.core

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.ServiceChannelGate
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.site.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Orchestrates the service channel (the bundled TrustTunnel server):
 *  - [runSilent] raises the channel, waits for it, holds it for a while and tears it down.
 *  - [runOnAuthFailure] / [runRepair] swap to the bundled server behind the consent gate
 *    and wait for the channel; if it never connects, the API is probed directly again.
 *  - [runOnApiFailure] swaps to the bundled server after a failed API call;
 *    [teardownApiRecovery] restores the previous server afterwards.
 *
 * The previously selected server is kept in a dedicated SharedPreferences file while a
 * swap is in progress.
 */
object RestrictedAreaInit {

    private const val BACKUP_PREFS_NAME = "restricted_area_backup"

    // Set after a successful runOnAuthFailure; holds the server that was selected before the swap.
    @Volatile
    var tunnelServer: String? = null

    val state: MutableStateFlow<SetupState> = MutableStateFlow(SetupState.IDLE)
    /**
     * Read-only view for observers. Writers go through state.
     */
    val setupState: StateFlow<SetupState> = state.asStateFlow()
    val progress: MutableStateFlow<Float> = MutableStateFlow(0f)
    /** Current status string as @StringRes; 0 = none. */
    val statusTextRes: MutableStateFlow<Int> = MutableStateFlow(0)
    /** Failure detail; cleared whenever a phase begins or the screen is reset. */
    val errorDetail: MutableStateFlow<List<String>> = MutableStateFlow(emptyList<String>())

    init {
        // Touches the phase enum so it is initialised together with this object.
        RecoveryPhase.INITIAL_SETUP
    }

    private fun backupPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE)

    fun beginPhase(phase: RecoveryPhase) {
        state.value = SetupState.PREPARING_AUTH
        // Each phase starts at 0.05, and markConnecting later moves it to 0.30.
        progress.value = 0.05f
        errorDetail.value = emptyList()
        phase.toString()
    }

    /** Returns the screen to IDLE. */
    fun reset() {
        state.value = SetupState.IDLE
        progress.value = 0f
        errorDetail.value = emptyList()
    }

    /** Marks "channel connecting" for the repair entry points. */
    fun markConnecting() {
        state.value = SetupState.CONNECTING
        progress.value = 0.30f.coerceIn(0f, 1f)
        statusTextRes.value = R.string.init_connecting_vpn
    }

    /**
     * Called when a retry through the channel failed: takes the channel down, probes the API
     * directly, then restores the server saved in [tunnelServer] and clears it.
     */
    suspend fun abandonChannelRetry(context: Context): Boolean {
        Log.w("RestrictedAreaInit", "retry through K3 failed — taking it down, probing the API directly again")
        val reachable = reprobeDirect(context)
        // The restore happens whether or not the direct probe succeeds. Clearing tunnelServer
        // keeps a second call from restoring again.
        restoreSelectServer(tunnelServer)
        tunnelServer = null
        return reachable
    }

    /**
     * Whether the active network has internet capability. Errs on YES if the query itself
     * throws, so a repair attempt is never blocked by our own inability to read the network state.
     */
    fun hasRoute(context: Context): Boolean = try {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // No active network or no capabilities counts as no route.
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Exception) {
        Log.w("RestrictedAreaInit", "hasRoute failed, assuming a route exists: ${e.message}")
        true
    }

    /**
     * Reports a preflight verdict ("direct", "channel" or "neither"). Fire-and-forget:
     * failures are only logged.
     */
    fun reportAuthPreflight(phase: String, outcome: String) {
        try {
            Asmo360AnalyticsApi.reportCritical(
                "auth_preflight",
                state = phase,
                result = outcome,
            )
        } catch (e: Exception) {
            Log.w("RestrictedAreaInit", "auth_preflight telemetry failed: ${e.message}")
        }
    }

    /**
     * Restores SELECTED_SERVER to [previous] if it is set and differs from the current one.
     * Used after a failed service-channel attempt so the bundled server does not stay selected.
     */
    fun restoreSelectServer(previous: String?) {
        // A null or blank value means there is nothing to restore. The equality check skips a
        // redundant write and log line.
        if (previous == null || previous.isBlank()) return
        if (MmkvManager.selectServer == previous) return
        MmkvManager.selectServer = previous
        Log.w("RestrictedAreaInit", "restored SELECTED_SERVER to $previous after a failed service-channel attempt")
    }

    /**
     * Waits for the channel to connect. Returns null when it came up, otherwise takes it down
     * and probes the API directly: BACKEND_REACHABLE if the backend answers, else FAILED.
     */
    suspend fun waitForBackend(context: Context, callerLogPrefix: String): RepairOutcome? {
        // Null means success: the channel became ready within the 30 000 ms limit, polled at 1 000
        // ms steps.
        if (VpnTunnelHelper.tunnelWatch.awaitTunnelReady(30_000L, 1_000L)) return null

        Log.w("RestrictedAreaInit", "$callerLogPrefix: K3 not CONNECTED in 30 s — taking it down, probing the API directly again")
        // Reaching the backend directly counts as recovered even though the channel failed. The
        // state is left unchanged in that case.
        if (reprobeDirect(context)) return RepairOutcome.BACKEND_REACHABLE
        state.value = SetupState.FAILED
        Log.w("RestrictedAreaInit", "✗ failed")
        return RepairOutcome.FAILED
    }

    /**
     * Stops the service channel and probes the API directly. Returns true only when the
     * backend is reachable; that verdict is reported as "direct".
     */
    suspend fun reprobeDirect(context: Context): Boolean {
        try {
            TrustTunnelServiceManager.stopService(context, "k3_not_up")
        } catch (e: Exception) {
            Log.w("RestrictedAreaInit", "stop K3: ${e.message}")
        }
        // Gives the stopped service 2 s before the direct probe. A failed stop is only logged, so
        // the probe still runs.
        delay(2000)

        val probe = withContext(Dispatchers.IO) { RestrictedAreaProbe(context, "reprobe").probe() }
        val reachable = probe == DirectProbeResult.REACHABLE
        if (reachable) {
            reportAuthPreflight("ready", "direct")
        }
        return reachable
    }

    /**
     * Repair after a failed sign-in: swaps to the bundled server and waits for the channel.
     * The previous server is restored unless the channel came up, in which case it is kept
     * in [tunnelServer].
     */
    suspend fun runOnAuthFailure(context: Context): RepairOutcome {
        beginPhase(RecoveryPhase.RECOVERY)
        // The route check comes before the gate, so an offline device reports NO_NETWORK rather
        // than a refused channel.
        if (!hasRoute(context)) {
            Log.w("RestrictedAreaInit", "runOnAuthFailure: no route — not raising the service channel")
            reportAuthPreflight("ready", "neither")
            reset()
            return RepairOutcome.NO_NETWORK
        }
        // When the gate refuses, the result is FAILED and the screen returns to IDLE.
        if (!ServiceChannelGate.mayRaise("sign_in")) {
            Log.w("RestrictedAreaInit", "runOnAuthFailure: returning user — service channel refused")
            reportAuthPreflight("ready", "neither")
            reset()
            return RepairOutcome.FAILED
        }
        reportAuthPreflight("ready", "channel")

        val previous = MmkvManager.selectServer
        // A blank selection is not backed up, but the swap still proceeds. restoreSelectServer
        // ignores a blank value as well.
        if (!previous.isNullOrBlank()) {
            backupPrefs(context).edit()
                .putString("previous_select_server", previous)
                .putLong("swap_timestamp", System.currentTimeMillis())
                .commit()
        }

        var channelUp = false
        try {
            markConnecting()
            // A running instance is stopped and given 2 s first, so startService begins a fresh
            // instance.
            if (TrustTunnelServiceManager.isRunning()) {
                TrustTunnelServiceManager.stopService(context, "init_restart")
                delay(2000)
            }
            TunnelBootstrap.start("ASMO-TrustTunnel-Bundled")
            withContext(Dispatchers.Main) { TrustTunnelServiceManager.startService(context) }

            val failure = try {
                waitForBackend(context, "runOnAuthFailure")
            } catch (e: CancellationException) {
                // NonCancellable lets the stop run even though the calling coroutine is already
                // cancelled.
                withContext(NonCancellable) {
                    TrustTunnelServiceManager.stopService(context, "init_cancelled")
                }
                throw e
            }
            if (failure != null) return failure

            // Holds an extra 2 s after the channel reports ready before returning TUNNEL_UP.
            delay(2000)
            channelUp = true
            tunnelServer = previous
            return RepairOutcome.TUNNEL_UP
        } finally {
            // Restore only when the channel did not come up. On TUNNEL_UP the bundled server stays
            // selected, and the old one lives on only in tunnelServer for abandonChannelRetry.
            if (!channelUp) {
                restoreSelectServer(previous)
            }
            // The backup file is wiped on every exit, success included, so after this returns the
            // previous server exists only in tunnelServer.
            backupPrefs(context).edit().clear().commit()
        }
    }

    /**
     * Repair button: probes the API first and raises the service channel only when the route
     * is alive but the backend is silent.
     */
    suspend fun runRepair(context: Context): RepairOutcome {
        beginPhase(RecoveryPhase.REPAIR)
        val previous = MmkvManager.selectServer
        // The backup is written before probing, so it exists even when the probe finds the backend
        // reachable. The finally block clears it on every path.
        if (!previous.isNullOrBlank()) {
            backupPrefs(context).edit()
                .putString("previous_select_server", previous)
                .putLong("swap_timestamp", System.currentTimeMillis())
                .commit()
        }

        var channelUp = false
        try {
            val probe = withContext(Dispatchers.IO) { RestrictedAreaProbe(context, "probe").probe() }
            return when (probe) {
                DirectProbeResult.REACHABLE -> {
                    reportAuthPreflight("ready", "direct")
                    RepairOutcome.BACKEND_REACHABLE
                }
                DirectProbeResult.UNREACHABLE -> {
                    if (ServiceChannelGate.mayRaise("repair_button")) {
                        Log.w("RestrictedAreaInit", "runRepair: route alive but backend silent — service channel is the answer")
                        reportAuthPreflight("ready", "channel")
                        markConnecting()
                        if (TrustTunnelServiceManager.isRunning()) {
                            TrustTunnelServiceManager.stopService(context, "init_restart")
                            delay(2000)
                        }
                        TunnelBootstrap.start("ASMO-TrustTunnel-Bundled")
                        withContext(Dispatchers.Main) { TrustTunnelServiceManager.startService(context) }

                        val failure = waitForBackend(context, "runRepair")
                        if (failure != null) {
                            failure
                        } else {
                            delay(2000)
                            // On TUNNEL_UP the bundled server stays selected. tunnelServer is left
                            // untouched here.
                            channelUp = true
                            RepairOutcome.TUNNEL_UP
                        }
                    } else {
                        Log.w("RestrictedAreaInit", "runRepair: returning user — service channel refused")
                        reportAuthPreflight("ready", "neither")
                        RepairOutcome.FAILED
                    }
                }
                DirectProbeResult.NO_NETWORK -> {
                    Log.w("RestrictedAreaInit", "runRepair: no route — not raising the service channel")
                    reportAuthPreflight("ready", "neither")
                    RepairOutcome.NO_NETWORK
                }
            }
        } finally {
            // restoreSelectServer does nothing when the selection never changed, as on REACHABLE
            // or NO_ROUTE.
            if (!channelUp) {
                restoreSelectServer(previous)
            }
            backupPrefs(context).edit().clear().commit()
        }
    }

    /**
     * Raises the silent channel, waits up to 30 s for it, keeps it for [settleMs] and then
     * tears it down. Returns false if the tunnel never came up.
     */
    suspend fun runSilent(context: Context, settleMs: Long): Boolean {
        TunnelBootstrap.start("ASMO-TrustTunnel-Silent")
        withContext(Dispatchers.Main) { TrustTunnelServiceManager.startService(context) }

        // Waits up to 30 000 ms in 500 ms steps for the tunnel to run.
        val up = VpnTunnelHelper.tunnelWatch.awaitTunnelRunning(30_000L, 500L)
        if (!up) {
            Log.w("RestrictedAreaInit", "runSilent: tunnel never came up within 30s — aborting")
            return false
        }
        // The tunnel is held for settleMs, then teardown waits up to 3000 ms in 200 ms steps for
        // it to go down.
        delay(settleMs)
        VpnTunnelHelper.tunnelWatch.awaitVpnStopped(context, 3000L, 200L, "init_teardown")
        return true
    }

    /**
     * Recovery after a failed API call: saves the selected server, swaps to the bundled
     * server and waits for the tunnel. On TUNNEL_UP the swap stays in place until
     * [teardownApiRecovery]; on any other exit the previous server is restored.
     */
    suspend fun runOnApiFailure(application: AngApplication): ApiRecoveryOutcome {
        if (!ServiceChannelGate.mayRaise("subscription_recovery")) {
            Log.w("RestrictedAreaInit", "runOnApiFailure: returning user — service channel refused")
            return ApiRecoveryOutcome.FAILED
        }

        val previous = MmkvManager.selectServer
        // A saved server is required because teardownApiRecovery restores from it. With none there
        // would be nothing to go back to.
        if (previous.isNullOrBlank()) {
            Log.w("RestrictedAreaInit", "runOnApiFailure: no previous selectServer — abort")
            return ApiRecoveryOutcome.FAILED
        }

        val prefs = backupPrefs(application)
        prefs.edit()
            .putString("previous_select_server", previous)
            .putLong("swap_timestamp", System.currentTimeMillis())
            .commit()

        var tunnelHandedOver = false
        try {
            if (TrustTunnelServiceManager.isRunning()) {
                withContext(Dispatchers.Main) {
                    TrustTunnelServiceManager.stopService(application, "api_recovery")
                }
                delay(1500)
            }
            TunnelBootstrap.start("ASMO-TrustTunnel-Bundled")
            withContext(Dispatchers.Main) { TrustTunnelServiceManager.startService(application) }

            // This flow waits less than the others: a 20 000 ms limit in 1 000 ms steps.
            val tunnelUp = VpnTunnelHelper.tunnelWatch.awaitTunnelRunning(20_000L, 1_000L)
            if (!tunnelUp) {
                Log.w("RestrictedAreaInit", "runOnApiFailure: bundled tunnel never came up — FAILED")
                return ApiRecoveryOutcome.FAILED
            }
            delay(1500)

            tunnelHandedOver = true
            return ApiRecoveryOutcome.TUNNEL_UP
        } finally {
            // On TUNNEL_UP the swap and the backup are left in place, because teardownApiRecovery
            // reads the backup and then clears it. Any other exit, an exception or a cancellation
            // included, restores the old server here.
            if (!tunnelHandedOver) {
                try { MmkvManager.selectServer = previous } catch (_: Exception) {}
                backupPrefs(application).edit().clear().commit()
            }
        }
    }

    /**
     * Teardown for the API-recovery flow: stops the bundled service, restores the saved
     * `selectServer` and, unless [success] is set, starts the service again after a short pause.
     * The backup prefs are cleared in every case.
     */
    suspend fun teardownApiRecovery(application: AngApplication, success: Boolean) {
        val prefs = backupPrefs(application)
        val saved = prefs.getString("previous_select_server", null)

        if (TrustTunnelServiceManager.isRunning()) {
            withContext(Dispatchers.Main) {
                TrustTunnelServiceManager.stopService(application, "api_recovery")
            }
            delay(1000)
        }

        // With no backup (teardown already ran, or no swap happened) nothing is restored and the
        // service is not restarted. Only the stop above takes effect.
        if (saved != null) {
            try {
                MmkvManager.selectServer = saved
            } catch (e: Exception) {
                Log.w("RestrictedAreaInit", "teardownApiRecovery: setSelectServer($saved) failed: ${e.message}")
            }

            // After a failed recovery the service is started again with the restored server. On
            // success it stays stopped.
            if (!success) {
                // Give the stopped service time to shut down before starting again.
                delay(800)
                withContext(Dispatchers.Main) {
                    TrustTunnelServiceManager.startService(application)
                }
            }
        }

        backupPrefs(application).edit().clear().commit()
    }

}
