package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object EntryPreProbe {

    private const val TAG = "EntryPreProbe"

    /** Per-endpoint timeout for the warm probe. */
    const val TIMEOUT_MS = 6_000L

    /** How long [run] waits after [schedule] (coalescing bursts). */
    private const val DELAY_MS = 1_000L

    /** How long an answer stays fresh. */
    const val TTL_MS: Long = 600_000L

    /** Latest completed probe, read by [fresh]. */
    @Volatile
    private var last: Answers? = null

    /**
     * Note of the last [probeLocation] run: the network type it was asked on and how the
     * entries answered.
     */
    data class ProbeNote(
        val iface: String?,
        val ok: Int,
        val late: Int,
        val total: Int,
    )

    @Volatile
    var lastLocationProbe: ProbeNote? = null
        private set

    /** One burst's answers, tagged with the [group] and network they were probed on. */
    data class Answers(
        val group: String,
        val net: String,
        val probed: Map<String, Boolean>,
        val order: List<String>, // endpoints that answered within the timeout
        val at: Long,
        val ms: Map<String, Long> = emptyMap(), // probed endpoint → connect ms
        val err: Map<String, String> = emptyMap(), // probed non-answering endpoint → error label
    )

    /**
     * SupervisorJob keeps the scope usable after a child fails, so later schedule calls still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Fire-and-forget: start a single-flight probe after [DELAY_MS]. Re-entry resets the timer,
     * so bursts of calls collapse into one probe.
     */
    @Synchronized
    fun schedule(context: Context, reason: String) {
        // The application context is kept so the delayed job holds no Activity or Service context
        // past its lifetime.
        val app = context.applicationContext
        // Cancelling the pending job restarts the delay, so only the last call in a burst probes.
        job?.cancel()
        job = scope.launch {
            delay(DELAY_MS)
            try {
                run(app, reason)
            } catch (e: CancellationException) {
                // Cancellation from a later schedule call is rethrown so it is not logged as a
                // failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "failed: ${e.message}")
            }
        }
    }

    /** The answers to reuse when they match this moment's environment, else null. */
    fun fresh(
        netKey: String?,
        group: String?,
        now: Long = System.currentTimeMillis(),
    ): Answers? = last?.takeIf { isFresh(it, netKey, group, now) }

    fun isFresh(a: Answers, netKey: String?, group: String?, now: Long): Boolean {
        if (netKey == null) return false
        if (a.net != netKey) return false // network change voids the answers
        // A null group never matches, so the answers are not reused.
        if (!a.group.equals(group, ignoreCase = true)) return false // group change voids the answers
        val age = now - a.at
        // A negative age (clock moved back) is stale, as is anything past TTL_MS: with at=1000,
        // now=601000 is fresh and now=601001 is not.
        if (age !in 0..TTL_MS) return false
        return true
    }

    /** Gate for [run]: no VPN running and no entry walk active. */
    private fun idle(): Boolean = !V2RayServiceManager.isRunningPersistent() &&
        !EntryWalk.active()

    /** One silent burst. */
    private suspend fun run(context: Context, reason: String) {
        // The gate is checked after the delay, since a VPN or entry walk may have started
        // meanwhile.
        if (!idle() || ThirdPartyVpn.inUse()) return
        val netKey = EntryNetMarks.netKey(context) ?: return
        val entries = VpnEntriesStore.INSTANCE.current() ?: return
        if (entries.credentials == null) return
        if (StuckConfigRecovery.isSelectedBundle()) return

        // Freshness is stamped later with the live net key + group.
        val group = VpnLocationStore.savedSelectedGroup() ?: return
        val netType = EntryNetMarks.netType(context)
        val candidates = EntryWalk.candidates(
            block = entries,
            emergency = emptyList(),
            picked = group,
            isBadH2 = { false },
            isBadH3 = { false },
            manual = true,
            viaRuOnly = false,
            net = netType,
            groupFirst = VpnLocationStore.pickAllowed(group),
        ).filter { it.tier <= 2 && it.probeable }
        if (candidates.isEmpty()) return

        val allProbed = HashMap<String, Boolean>()
        val allOrder = mutableListOf<String>()
        val allMs = HashMap<String, Long>()
        val allErr = HashMap<String, String>()
        for (wave in EntryProbe.waves(candidates)) {
            val w = EntryProbe.wave(wave, TIMEOUT_MS)
            allProbed.putAll(w.probed)
            allOrder.addAll(w.order)
            allMs.putAll(w.ms)
            allErr.putAll(w.err)
            // Checked after every wave; an early return leaves last unchanged and discards partial
            // results.
            if (!scope.isActive || !idle()) return // stop once the scope is cancelled or no longer idle
        }

        // The network is read again after probing; if it changed, the answers belong to the old
        // network and are dropped.
        if (EntryNetMarks.netKey(context) != netKey) {
            return
        }
        last = Answers(
            group = group,
            net = netKey,
            probed = allProbed,
            order = allOrder,
            at = System.currentTimeMillis(),
            ms = allMs,
            err = allErr,
        )
        Log.i(TAG, "[$reason] burst: answered=${allOrder.size} probed=${allProbed.size}")
    }

    /**
     * Preflight burst for the location picker: probes the tier-1 entries of [group] in short
     * waves, records a [ProbeNote], and stamps [last] with the group when the probe answered.
     * No idle gate of its own.
     */
    suspend fun probeLocation(context: Context, group: String): LocationProbe {
        // Cleared first so an early return leaves no stale note from a previous call.
        lastLocationProbe = null
        if (ThirdPartyVpn.inUse()) return LocationProbe.UNKNOWN
        val netKey = EntryNetMarks.netKey(context) ?: return LocationProbe.UNKNOWN
        val entries = VpnEntriesStore.INSTANCE.current() ?: return LocationProbe.UNKNOWN
        if (entries.credentials == null) return LocationProbe.UNKNOWN
        if (StuckConfigRecovery.isSelectedBundle()) return LocationProbe.UNKNOWN
        val netType = EntryNetMarks.netType(context)
        val candidates = EntryWalk.candidates(
            block = entries,
            emergency = emptyList(),
            picked = group,
            isBadH2 = { false },
            isBadH3 = { false },
            manual = true,
            viaRuOnly = false,
            net = netType,
            groupFirst = VpnLocationStore.pickAllowed(group),
        ).filter { it.tier == 1 && it.probeable }
        if (candidates.isEmpty()) return LocationProbe.UNKNOWN

        val allProbed = HashMap<String, Boolean>()
        val order = mutableListOf<String>()
        val late = mutableListOf<String>()
        val allMs = HashMap<String, Long>()
        val allErr = HashMap<String, String>()
        // Waves of two with a 2.5 s window keep the picker's wait short.
        for (wave in EntryProbe.waves(candidates, 2)) {
            val w = EntryProbe.wave(wave, LOCATION_WINDOW_MS)
            allProbed.putAll(w.probed)
            order.addAll(w.order)
            late.addAll(w.late)
            allMs.putAll(w.ms)
            allErr.putAll(w.err)
        }
        // Asked counts probed plus late entries, e.g. 3 probed and 1 late give 4.
        val asked = allProbed.size + late.size
        // The note is recorded before the network check, so it survives a discarded verdict.
        lastLocationProbe = ProbeNote(netType, order.size, late.size, asked)
        if (EntryNetMarks.netKey(context) != netKey) {
            Log.i(TAG, "location probe: network changed — verdict discarded")
            return LocationProbe.UNKNOWN
        }
        val outcome = LocationSwitchRules.INSTANCE.probeOutcome(order.size, late.size, asked)
        // Only an answered verdict replaces last; other outcomes keep earlier answers.
        if (outcome == LocationProbe.ANSWERED) {
            last = Answers(group, netKey, allProbed, order, System.currentTimeMillis(), allMs, allErr)
        }
        Log.i(TAG, "location probe [$group]: ok=${order.size} of $asked → $outcome")
        return outcome
    }

    /** Location-picker verdict window. */
    private const val LOCATION_WINDOW_MS = 2_500L


    /** isBadH2/isBadH3 arguments of the location probe and the burst: nothing is rejected. */
    @JvmStatic fun rejectLocationEntryOne(e: VpnEntriesBlock.Entry): Boolean = false
    @JvmStatic fun rejectLocationEntryTwo(e: VpnEntriesBlock.Entry): Boolean = false
    @JvmStatic fun rejectRunEntryOne(e: VpnEntriesBlock.Entry): Boolean = false
    @JvmStatic fun rejectRunEntryTwo(e: VpnEntriesBlock.Entry): Boolean = false
}
