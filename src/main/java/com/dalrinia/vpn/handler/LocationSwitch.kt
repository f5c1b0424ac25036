/*
 * Runs a user's switch to another VPN location group from start to finish. start records the pick,
 * bumps a generation counter, publishes a switching State and launches a Run on an IO scope, first
 * cancelling and joining the previous run. Run.go may probe the live tunnel, asks VpnLocationStore
 * to select the group, may refresh the assignment block, and then, if the VPN was connected, stops
 * the service, polls until it is down, starts it again and waits for the tunnel. Every outcome is
 * reported through emit. setPhase and finish change state only while their generation is still
 * current, so a replaced run cannot overwrite or clear a newer switch.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.viewmodel.MainViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object LocationSwitch {
    private const val TAG = "LocationSwitch"

    /**
     * Poll interval shared by both stop loops and waitUp.
     */
    private const val POLL_MS = 250L
    /**
     * At 250 ms a poll, 48 polls give the first stop wait about 12 seconds, and the 24 extra polls
     * add about 6 more while the phase already reads RECONNECTING.
     */
    private const val DISCONNECT_POLLS = 48
    private const val EXTRA_DISCONNECT_POLLS = 24
    private const val SETTLE_MS = 500L
    /**
     * Measured from Run.startedAt, which go resets after the probe and after a non-entries select,
     * so those steps do not use up the budget.
     */
    private const val OVERALL_DEADLINE_MS = 30_000L
    /**
     * Cap for the second waitUp, which runs after the switching state has been released.
     */
    private const val AFTER_DEADLINE_MS = 120_000L

    /**
     * Result of waitUp; the order of its checks decides which value wins when several apply.
     */
    enum class Up {
        CONNECTED,
        FAILED,
        SUPERSEDED,
        DEADLINE
    }

    /**
     * Result of bringUp; SUPERSEDED means a newer connect series took over while it waited for the
     * network.
     */
    enum class BringUp {
        STARTED,
        NO_NETWORK,
        SUPERSEDED
    }

    /**
     * The label is what timedOut sends as the analytics state.
     */
    enum class Phase(val label: String) {
        IDLE("idle"),
        CHECKING("checking"),
        NOTIFYING_SERVER("notifying_server"),
        DISCONNECTING("disconnecting"),
        RECONNECTING("reconnecting"),
    }

    /**
     * The default value means no switch is in progress, and finish resets to exactly that.
     */
    data class State(
        val isSwitching: Boolean = false,
        val group: String? = null,
        val phase: Phase = Phase.IDLE,
        val startedOffline: Boolean = false,
    )

    /**
     * code is copied from SelectOutcome.Refused.code.
     */
    data class Refusal(val group: String, val code: String)

    /**
     * SupervisorJob keeps one failed run from cancelling the scope that later switches launch on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    /**
     * The single extra slot lets tryEmit hand a refusal on without suspending; if a collector has
     * not yet taken the previous one, tryEmit returns false and the new refusal is dropped.
     */
    private val _refusals = MutableSharedFlow<Refusal>(
        extraBufferCapacity = 1,
    )
    val refusals: SharedFlow<Refusal> = _refusals
    /**
     * Only read and replaced inside the synchronized start.
     */
    private var job: Job? = null

    /**
     * Raised by each start; setPhase and finish compare against it to tell the current run from
     * replaced ones.
     */
    @Volatile
    private var generation = 0L
    /**
     * Carries wasConnected across replacing starts, because the earlier run may already have
     * stopped the service, which makes running() false even though the user was connected.
     */
    private var heldWasConnected = false
    /**
     * Time of the first start in a chain of replacing starts; it becomes offSince so offPressed
     * looks back to the chain's beginning.
     */
    private var firstStartedAt = 0L

    private fun activeHost(): String =
        MmkvManager.decodeSettingsString("tt_active_host").orEmpty()

    private fun tunnelCarriesNoInbound(): Boolean =
        MmkvManager.decodeSettingsString("tt_tunnel_verdict") == "dead"

    private fun running(): Boolean = V2RayServiceManager.isRunningPersistent()

    private fun tunnelConnected(): Boolean =
        MmkvManager.decodeSettingsBool("tt_vpn_connected", false)

    /**
     * Entries mode needs stored entry credentials and a selection that StuckConfigRecovery does
     * not report as the bundle.
     */
    private fun entriesMode(): Boolean {
        val view = VpnEntriesStore.INSTANCE.current()
        return view?.credentials != null && !StuckConfigRecovery.isSelectedBundle()
    }

    private fun emit(
        group: String,
        result: String,
        phase: String? = null,
        reason: String? = null,
        extra: Map<String, Any?>? = null,
    ) {
        Asmo360AnalyticsApi.reportCritical(
            stage = "location_switch",
            result = result,
            detail = group,
            state = phase,
            reason = reason,
            extra = extra,
        )
    }

    /**
     * The token is a generation, not the server token; a replaced run's finally calls this with an
     * old generation and does nothing.
     */
    fun finish(token: Long) {
        synchronized(this) {
            if (token != generation) return
            if (_state.value.isSwitching) _state.value = State()
        }
    }

    private fun setPhase(gen: Long, phase: Phase) {
        synchronized(this) {
            if (gen == generation) _state.value = _state.value.copy(phase = phase)
        }
    }

    /**
     * Example: A starts as generation 1, and B starts while A is still switching, so replacing is
     * true, A's wasConnected and first start time are kept, generation becomes 2, and B's run
     * waits for A to be cancelled and joined. A's finish(1) then changes nothing.
     */
    @Synchronized
    fun start(context: Context, token: String, group: String) {
        val app = context.applicationContext
        val replacing = _state.value.isSwitching
        val changed = VpnLocationStore.markPick(group, replacing)
        // When replacing, the earlier run may have stopped the service, so the held value counts
        // as well.
        val wasConnected = running() || (replacing && heldWasConnected)
        heldWasConnected = wasConnected
        val offSince = System.currentTimeMillis()
        if (!replacing) firstStartedAt = offSince
        val chainOffSince = firstStartedAt
        generation += 1
        val myGen = generation
        _state.value = State(
            isSwitching = true,
            group = group,
            phase = Phase.NOTIFYING_SERVER,
            startedOffline = ConnectSeries.deviceOffline(app),
        )
        Log.w(TAG, "start: group=$group wasConnected=$wasConnected changed=$changed replaced=$replacing")
        // Captured before job is replaced so the new coroutine can wait for the old one.
        val previous = job
        job = scope.launch {
            // The previous run is cancelled and awaited before this one begins.
            previous?.let {
                it.cancel()
                it.join()
            }
            try {
                // groupChanged is forced true whenever an earlier switch was replaced or the VPN
                // was up, whatever markPick reported.
                val run = Run(
                    ctx = app,
                    token = token,
                    group = group,
                    wasConnected = wasConnected,
                    groupChanged = changed || replacing || wasConnected,
                    offSince = chainOffSince,
                    gen = myGen,
                )
                run.go()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "failed: ${e::class.java.simpleName}")
            } finally {
                // Runs on every exit path, but only the current generation actually clears the
                // state.
                finish(myGen)
            }
        }
    }

    /**
     * One switch attempt, whose fields are fixed at start; it touches shared state only through
     * the generation-guarded helpers.
     */
    class Run(
        val ctx: Context,
        val token: String,
        val group: String,
        val wasConnected: Boolean,
        val groupChanged: Boolean,
        val offSince: Long,
        val gen: Long,
    ) {
        /**
         * Local copy of the phase, kept so timedOut can report where the time ran out.
         */
        private var phase = Phase.NOTIFYING_SERVER
        /**
         * Set when the pre-probe answered, and cleared once a revert or a confirming verdict has
         * used it, so a pick is reverted at most once per run.
         */
        private var probeAnswered = false

        // Turns false once a newer connect series has taken over.
        private var live: () -> Boolean = { true }

        private var startedAt = System.currentTimeMillis()
        /**
         * Goes negative after the deadline; callers treat zero or less as timed out.
         */
        private fun remaining(): Long = OVERALL_DEADLINE_MS - (System.currentTimeMillis() - startedAt)
        private fun offPressed(): Boolean = ConnectSeries.offPressedSince(offSince)

        private fun phase(value: Phase) {
            phase = value
            LocationSwitch.setPhase(gen, value)
        }

        /**
         * Opens a user connect series and binds live to its generation, then waits for the
         * network; if EntryRace leaves the device offline it waits a second time.
         */
        private suspend fun bringUp(): BringUp {
            ConnectSeries.begin(ctx, user = true)
            val myGen = ConnectSeries.nextGeneration()
            live = { ConnectSeries.isCurrentGeneration(myGen) }
            var sourceReady = ConnectSeries.holdForNetwork(
                context = ctx,
                live = live,
            )
            if (sourceReady) {
                EntryRace.beforeManualConnect(ctx)
                if (ConnectSeries.deviceOffline(ctx)) {
                    sourceReady = ConnectSeries.holdForNetwork(
                        context = ctx,
                        live = live,
                    )
                }
            }
            // Being replaced is checked before missing network, so a replaced series never
            // triggers the no-network UI.
            if (!live()) return BringUp.SUPERSEDED
            if (!sourceReady) return BringUp.NO_NETWORK
            ConnectTriggerHint.INSTANCE.set("manual")
            V2RayServiceManager.startVService(ctx)
            return BringUp.STARTED
        }

        /**
         * Skipped when the group is already in the order, when a third-party VPN is in use, or
         * when the service runs without a connected tunnel; otherwise the refresh goes through the
         * tunnel if it is up and directly if not, within a budget from the rules.
         */
        private suspend fun refreshBlockForPick() {
            val view = VpnEntriesStore.INSTANCE.current() ?: return
            if (view.orderHasGroup(group)) return
            if (ThirdPartyVpn.inUse()) {
                return
            }
            val tunnelUp = running() && tunnelConnected()
            if (running() && !tunnelUp) return
            val budget = LocationSwitchRules.INSTANCE.pickRefreshMs(remaining())
            if (budget <= 0L) return
            // Started on the object's scope rather than this coroutine, so the finally block
            // cancels it whether it finished, timed out or this run was cancelled; a timeout
            // yields null, which counts as not refreshed.
            val refresh = scope.async {
                AssignmentRefresher.refreshBlockForPick(token, tunnelUp)
            }
            val refreshed = try {
                withTimeoutOrNull(budget) { refresh.await() } == true
            } finally {
                refresh.cancel()
            }
            val listedAfter = VpnEntriesStore.INSTANCE.current()?.orderHasGroup(group) == true
            emit(
                group,
                "pick_refresh",
                if (tunnelUp) "tunnel" else "direct",
                if (!refreshed) "failed" else if (listedAfter) "listed" else "not_listed",
            )
        }

        /**
         * The deadline is checked before each sleep, so a 1,000 ms cap allows about four polls
         * before DEADLINE.
         */
        private suspend fun waitUp(cap: Long): Up {
            val deadline = System.currentTimeMillis() + cap
            while (true) {
                if (System.currentTimeMillis() >= deadline) return Up.DEADLINE
                delay(POLL_MS)
                if (!live() || offPressed()) return Up.SUPERSEDED
                if (ConnectSeries.gaveUp()) return Up.FAILED
                if (running() && tunnelConnected() && activeHost().isNotEmpty()) return Up.CONNECTED
                // The service is down and the series is no longer walking entries, so nothing else
                // will bring it up.
                if (!running() && !ConnectSeries.isWalking()) return Up.FAILED
            }
        }

        private suspend fun noNetwork() {
            emit(group, "no_network")
            withContext(Dispatchers.Main) {
                MainViewModel.instance?.handleNoNetwork()
            }
        }

        /**
         * Restarts the VPN only if the user did not press off since the chain began and the
         * service is not already running.
         */
        private suspend fun restoreDesiredState() {
            if (offPressed() || running()) return
            Log.w(TAG, "failed switch: bringing the VPN back")
            if (bringUp() == BringUp.NO_NETWORK) noNetwork()
        }

        /**
         * applied=false skips restoreDesiredState, and restore=false also skips the probe-based
         * revert.
         */
        private suspend fun timedOut(applied: Boolean, restore: Boolean = true) {
            emit(group, "not_applied", phase.label, "timeout")
            if (restore) revertIfProbeAnswered("timeout")
            if (!applied) return
            restoreDesiredState()
        }

        /**
         * The flag is cleared before reverting so a later failure in the same run cannot revert a
         * second time.
         */
        private suspend fun revertIfProbeAnswered(why: String) {
            if (!probeAnswered) return
            probeAnswered = false
            val probe = EntryPreProbe.lastLocationProbe
            emit(
                group = group,
                result = "reverted",
                phase = why,
                extra = mapOf(
                    "why" to why,
                    "probeIface" to probe?.iface,
                    "probeOk" to probe?.ok,
                    "probeLate" to probe?.late,
                    "probeTotal" to probe?.total,
                ),
            )
            val previous = VpnLocationStore.revertLastPick(true)
            if (previous != null) {
                PollingCoordinator.pollNow(VpnLocationStore.restoreServerSelection(token, previous))
            }
        }

        private suspend fun unapplied(why: String) {
            emit(group, "not_applied", why)
            revertIfProbeAnswered(why)
            restoreDesiredState()
        }

        /**
         * The rules compare the group serving the new active host with the requested one; a stale
         * entry in entries mode is reported as moved to entries and not reverted.
         */
        private suspend fun verdict(fromHost: String, phase: String?) {
            val toHost = LocationSwitch.activeHost()
            val appliedGroup = VpnLocationStore.groupForHost(toHost)
            val outcome = LocationSwitchRules.INSTANCE.verdictOf(appliedGroup, group)
            val rebuilt = outcome == "stale_entry" && entriesMode()
            val extra = buildMap {
                put("fromHost", fromHost)
                put("toHost", toHost)
                put("appliedGroup", appliedGroup)
                if (rebuilt) put("moved", "entries")
            }
            emit(group, result = outcome, phase = phase, extra = extra)
            if (rebuilt) {
                probeAnswered = false
                return
            }
            if (outcome == "stale_entry") {
                unapplied("stale_entry")
            } else if (outcome == "confirmed") {
                // A confirmed switch drops the probe flag, so later failures in this run do not
                // revert the pick.
                probeAnswered = false
            }
        }

        suspend fun go() {
            val entryMode = entriesMode()
            // The probe runs only on a connected entries-mode tunnel, and startedAt is reset
            // afterwards so probe time does not count against the deadline.
            if (wasConnected && entryMode && tunnelConnected()) {
                phase(Phase.CHECKING)
                val verdict = EntryPreProbe.probeLocation(ctx, group)
                currentCoroutineContext().ensureActive()
                phase(Phase.NOTIFYING_SERVER)
                startedAt = System.currentTimeMillis()
                when (verdict) {
                    LocationProbe.ANSWERED -> probeAnswered = true
                    LocationProbe.DEAD -> emit(
                        group,
                        "probe_ignored",
                        "probe_dead",
                    )
                    LocationProbe.UNKNOWN -> Unit
                }
            }
            val fromHost = LocationSwitch.activeHost()
            // A tunnel judged dead, or a device that is offline, makes selectLocation skip the
            // server.
            val tunnelDead =
                wasConnected && entryMode && LocationSwitch.tunnelCarriesNoInbound()
            val offline = ConnectSeries.deviceOffline(ctx)
            val outcome = VpnLocationStore.selectLocation(
                token = token,
                group = group,
                skipServer = tunnelDead || offline,
                groupChanged = groupChanged,
            )
            // Stops a run that was replaced while selectLocation was suspended.
            currentCoroutineContext().ensureActive()
            val extra = mapOf(
                "fromHost" to fromHost,
                "toHost" to VpnLocationStore.lastSelectRefetchedHost.orEmpty(),
            )
            when (outcome) {
                is SelectOutcome.Accepted ->
                    emit(
                        group,
                        "requested",
                        reason = outcome.needsReconnect.toString(),
                        extra = extra,
                    )
                is SelectOutcome.Refused -> {
                    emit(
                        group,
                        "refused",
                        outcome.code,
                    )
                    _refusals.tryEmit(Refusal(group, outcome.code))
                    // The service may have been stopped by a replaced earlier run, so the VPN is
                    // brought back before returning.
                    if (wasConnected && !running()) restoreDesiredState()
                    return
                }
                is SelectOutcome.Unreachable ->
                    emit(
                        group,
                        "requested",
                        reason = when {
                            tunnelDead -> "dead_tunnel"
                            offline -> "no_network"
                            else -> "unreachable"
                        },
                        extra = extra,
                    )
            }

            // The block is refreshed only for an accepted pick in entries mode on a live tunnel
            // with the device online.
            if (outcome is SelectOutcome.Accepted &&
                entryMode &&
                !tunnelDead &&
                !offline
            ) {
                refreshBlockForPick()
            }

            currentCoroutineContext().ensureActive()
            // Time ran out before any disconnect, so the pick may be reverted but the VPN is not
            // restarted.
            if (remaining() <= 0L) {
                timedOut(applied = false, restore = true)
                return
            }

            // Outside entries mode a connected tunnel needs a refetched host; without one the
            // tunnel is kept and the pick reverted, otherwise the budget restarts for the
            // reconnect.
            if (wasConnected && tunnelConnected() && !entryMode) {
                if (VpnLocationStore.lastSelectRefetchedHost == null) {
                    emit(
                        group,
                        "not_applied",
                        "config_unavailable",
                        extra = mapOf("tunnelKept" to true),
                    )
                    VpnLocationStore.revertLastPick(false)?.let {
                        PollingCoordinator.pollNow(VpnLocationStore.restoreServerSelection(token, it))
                    }
                    return
                }
                startedAt = System.currentTimeMillis()
            }

            // With the VPN off, recording the pick on the server is the whole switch.
            if (!wasConnected) return

            phase(Phase.DISCONNECTING)
            // The connect series is ended before the service stops, so waitUp and bringUp start
            // from a new series.
            ConnectSeries.end(ctx, result = "stopped", blockedBy = "location_switch")
            V2RayServiceManager.stopVService(ctx, "reconnect")
            var stopped = false
            for (i in 0 until DISCONNECT_POLLS) {
                if (!running()) {
                    stopped = true
                    break
                }
                if (remaining() <= 0L) {
                    timedOut(applied = true, restore = true)
                    return
                }
                delay(POLL_MS)
            }

            phase(Phase.RECONNECTING)
            if (!stopped) {
                for (i in 0 until EXTRA_DISCONNECT_POLLS) {
                    if (!running()) {
                        stopped = true
                        break
                    }
                    if (remaining() <= 0L) {
                        timedOut(applied = true, restore = true)
                        return
                    }
                    delay(POLL_MS)
                }
            }
            // The service never stopped within about 18 seconds, so the pick is treated as not
            // applied.
            if (!stopped) {
                unapplied("reconnect_skipped")
                return
            }
            // Gives the stopped service a short pause before it is started again.
            delay(SETTLE_MS)
            if (offPressed()) return
            if (remaining() <= 0L) {
                timedOut(applied = true, restore = true)
                return
            }
            when (bringUp()) {
                BringUp.SUPERSEDED -> return
                BringUp.NO_NETWORK -> {
                    noNetwork()
                    return
                }
                BringUp.STARTED -> Unit
            }

            // At least one second of waiting even when the budget is already spent.
            var up = waitUp(maxOf(remaining(), 1_000L))
            when (up) {
                Up.CONNECTED -> {
                    // The switch began while offline, so no location verdict is drawn from this
                    // connection.
                    if (offline) {
                        emit(group, "no_network")
                        return
                    }
                    verdict(fromHost, null)
                    return
                }
                Up.FAILED -> {
                    unapplied("connect_failed")
                    return
                }
                Up.SUPERSEDED -> return
                // Reports the timeout without reverting or restarting, then falls through to the
                // longer wait.
                Up.DEADLINE -> timedOut(applied = false, restore = false)
            }
            // The switching state is released while the tunnel gets a longer grace period.
            finish(gen)
            // Waits up to two more minutes; a superseded or second-deadline result ends the run
            // silently.
            up = waitUp(AFTER_DEADLINE_MS)
            when (up) {
                Up.CONNECTED -> verdict(fromHost, "after_timeout")
                Up.FAILED -> unapplied("connect_failed_after_timeout")
                else -> Unit
            }
        }
    }
}
