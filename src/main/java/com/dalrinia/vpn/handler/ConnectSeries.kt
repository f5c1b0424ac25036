package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import app.core.NetworkInfoUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * One episode of the client trying to reach its entries, from the first trigger until it
 * connects, is stopped or gives up.
 *
 * This object only keeps state. The walk writes progress into it, other parts read it.
 * Storage is MMKV, so the state survives process death.
 */
object ConnectSeries {
    // Body of the default `live` check of the offline wait.
    @JvmStatic fun alwaysTrue(): Boolean = true


    private const val TAG = "ConnectSeries"
    /**
     * Holds the single stored series as JSON.
     */
    private const val KEY = "vpn_connect_series"
    private const val KEY_NO_NETWORK = "vpn_connect_no_network"
    private const val KEY_OFF_AT = "vpn_connect_off_at"
    private const val KEY_PROVEN = "vpn_network_proven_at"

    /** Active walking time after which a series counts as having hit its ceiling. 1 minute. */
    const val CEILING_MS: Long = 60_000L

    /** How long a given-up outcome stays available for the notice. 10 minutes. */
    const val GAVE_UP_TTL_MS: Long = 10 * 60_000L

    /** How long an ended series still counts as recent. */
    const val AFTERLIFE_MS: Long = 3_000L

    /** Poll interval of the network hold. */
    private const val NET_POLL_MS = 250L

    /** Default limit of [holdForNetwork]. */
    const val NET_HOLD_MS: Long = 5_000L

    /**
     * Equal to [CEILING_MS].
     */
    const val SESSION_NET_HOLD_MS: Long = 60_000L

    /** How often the network hold sends a reachability probe. */
    const val NET_PROBE_EVERY_MS = 1_000L

    /** Window after an off press recorded by [markOff], see [inOffWindow]. */
    const val OFF_WINDOW_MS: Long = 5_000L

    /** How long a successful probe counts as proof that the network is up. */
    const val NETWORK_PROOF_TTL_MS: Long = 10_000L

    /** End reason of a series stopped for lack of network. */
    const val NO_NETWORK = "no_network"

    /** Lifecycle stops that hand the walk over by themselves. They must not end the series. */
    private val HANDOFFS = setOf(
        "failover",
        "reconnect",
        "personal_config_received",
        "personal_config_already_present",
        "entry_gate_lowered",
        "bundle_deadline"
    )

    /** Network types that count as a real transport for [seriesKey]. */
    private val REAL_TYPES = setOf("wifi", "cellular", "wired")

    /**
     * Key a series is stored under: the event's network key when its type is a real transport
     * or no other key is known, else the last real key.
     */
    internal fun seriesKey(
        eventKey: String?,
        probeKey: String?
    ): String? = if (eventKey?.substringBefore(':') in REAL_TYPES || probeKey == null) eventKey else probeKey

    /**
     * Only one series is stored at a time. Starting a new one overwrites the last.
     */
    data class State(
        val id: String,
        val startedAt: Long,
        val touchedAt: Long = startedAt,
        val steps: Int = 0,
        /** Total time the device sat offline while this series was walking, subtracted from [activeMs]. */
        val offlineMs: Long = 0L,
        /** When the current offline hold started, null while online. Subtracted from [activeMs] even before it ends. */
        val holdSince: Long? = null,
        val blockedBy: String? = null,
        val step: Step? = null,
        val endedAt: Long? = null,
        /** The series ended without getting an entry up. */
        val gaveUp: Boolean = false,
        /** Why the series ended. */
        val endReason: String? = null,
        /** The notice for this outcome was already shown. */
        val noticeShown: Boolean = false,
        /** Network key pinned on this series when it began. */
        val netKey: String? = null,
        /** The series was begun by a user press. */
        val pressed: Boolean = false
    ) {
        /** Network type part of [netKey]. */
        val net: String?
            get() = netKey?.substringBefore(':')

        /**
         * Worked example: started at 0, now 90_000, 20_000 ms of finished holds and a hold open
         * since 80_000 give 90_000 - 20_000 - 10_000 = 60_000 ms active, which reaches
         * [CEILING_MS].
         */
        fun activeMs(now: Long): Long = now - startedAt - offlineMs - (holdSince?.let { now - it } ?: 0L)

        fun ceilingHit(now: Long): Boolean = activeMs(now) >= CEILING_MS
    }

    /** What the walk is on right now. */
    data class Step(
        val tier: String,
        /** Tier number of the candidate. */
        val step: Int,
        val attempt: Int,
        /** Plan length. */
        val steps: Int,
        val probe: String,
        val probeDead: Int,
        val preProbe: Int? = null,
        /** Identity of the exact entry. */
        val entryId: Long? = null,
        val transport: String? = null,
        val relayId: Long? = null,
        val location: String? = null,
        val probeOk: Boolean? = null,
        val probeMs: Long? = null,
        val probeErr: String? = null,
        val relayDrainSkipped: Int? = null
    )

    private val gson = Gson()

    /** In-process automation generation. */
    private val generation = AtomicLong(0L)

    /** Next generation, strictly increasing within one process. */
    fun nextGeneration(): Long = generation.incrementAndGet()

    /** Whether the caller's generation is still the latest one. */
    fun isCurrentGeneration(generation: Long): Boolean =
        ConnectSeries.generation.get() == generation

    /** A series is open and moved within the ceiling window. */
    fun isWalking(now: Long = System.currentTimeMillis()): Boolean = isWalking(load(), now)

    /** The open series was begun by a user press. */
    fun pressed(): Boolean = open()?.pressed == true

    /** Network key pinned on the open series. */
    fun heldKey(): String? = open()?.netKey

    /** Network type of the live or just ended series. */
    fun recentNet(): String? = recent()?.net

    /** Network type of the open series, or of the current network when none is open. */
    fun seriesNet(context: Context): String? {
        // The open series answers with the key pinned at its start, even if the device has changed
        // networks since.
        val netKey = open()?.netKey ?: seriesKey(EntryNetMarks.netKey(context), EntryNetMarks.lastRealKey())
        return netKey?.substringBefore(':')
    }

    /** Stable id of the live or just ended series. */
    fun liveId(now: Long = System.currentTimeMillis()): String? = recent(now)?.id

    /**
     * Start watching an episode. An open series that [keeps] allows stays, otherwise an open
     * one is ended as superseded and a fresh one is created. [user] means a press.
     */
    @Synchronized
    fun begin(context: Context, user: Boolean = false, now: Long = System.currentTimeMillis()) {
        // Clearing the off mark first means [inOffWindow] and [offPressedSince] stop reporting an
        // off press once the user presses on again.
        if (user) liftOffWindow()
        val state = load()
        if (keeps(state, user, now)) {
            // A press that joins a kept automatic series only flips [State.pressed]. Start time,
            // steps and network key stay.
            if (user && state != null && !state.pressed) save(state.copy(pressed = true))
            return
        }
        // The single storage slot is overwritten by the new series, so the old one must be ended
        // and reported first, or its summary is lost.
        if (state != null && state.endedAt == null) end(context, "stopped", "superseded", now)
        val id = UUID.randomUUID().toString()
        // Pinned once here and not updated by later steps.
        val netKey = seriesKey(EntryNetMarks.netKey(context), EntryNetMarks.lastRealKey())
        save(State(id = id, startedAt = now, netKey = netKey, pressed = user))
    }

    /** Whether an existing series is kept instead of starting a new one. */
    internal fun keeps(state: State?, user: Boolean, now: Long): Boolean {
        if (state != null && state.endedAt == null) {
            // A press keeps the open series only while its active time is under the ceiling, so
            // pressing after a long walk starts a fresh series.
            if (user) return !state.ceilingHit(now)
            // Automatic triggers look at the last touch instead of active time. A series untouched
            // for over a minute is replaced even if its active time is low.
            if (now - state.touchedAt <= CEILING_MS) return true
        }
        return false
    }

    /**
     * Waits while the device is offline, up to [limitMs], as long as [live] holds and the user
     * has not disabled the VPN. Returns true when the network is back.
     */
    suspend fun holdForNetwork(
        context: Context,
        live: () -> Boolean = { true },
        limitMs: Long = NET_HOLD_MS,
        countOff: Boolean = true
    ): Boolean {
        if (!deviceOffline(context)) return true
        val started = System.currentTimeMillis()
        // Mark the hold on the open series so its offline time is not counted as active.
        val heldId = synchronized(this) { open()?.also { save(it.copy(holdSince = started)) }?.id }
        // Set by a successful reachability probe.
        val proven = AtomicBoolean(false)
        // coroutineScope returns only after all children finish. The prober loops forever, so the
        // children are cancelled below or this never returns.
        coroutineScope {
            launch(Dispatchers.IO) {
                while (isActive) {
                    // Each probe runs as its own child, so a slow probe does not stretch the 1 s
                    // cadence. Probes can overlap.
                    launch { if (NetProbe.INSTANCE.reachable() == true) proven.set(true) }
                    delay(NET_PROBE_EVERY_MS)
                }
            }
            // The wait ends on the first of: proof by a probe, a network key appearing, [live]
            // turning false, a user disable, or [limitMs] passing.
            while (!proven.get() && deviceOffline(context) && live() &&
                !UserVpnIntent.isDisabledByUser() && System.currentTimeMillis() - started < limitMs
            ) {
                delay(NET_POLL_MS)
            }
            // Stop the prober and any probe still in flight.
            coroutineContext[Job]?.children?.forEach { it.cancel() }
        }
        // Recorded before stillOffline is read, so a proven network counts as online for the next
        // [NETWORK_PROOF_TTL_MS].
        if (proven.get()) markNetworkProven()
        val now = System.currentTimeMillis()
        val offline = now - started
        val stillOffline = deviceOffline(context)
        // The series is reloaded here. If it ended during the hold, nothing is written. Otherwise
        // the hold moves into offlineMs and the touch is renewed.
        synchronized(this) {
            open()?.takeIf { it.id == heldId }?.let { save(it.copy(touchedAt = now, offlineMs = it.offlineMs + offline, holdSince = null)) }
        }
        Log.w(
            TAG,
            "waited $offline ms for the network" +
                ", back: ${!stillOffline}, by a request: ${proven.get()}"
        )
        // When [live] is false or the user disabled the VPN, the result is false even if the
        // network came back.
        if (live() && !UserVpnIntent.isDisabledByUser()) {
            if (!stillOffline) return true
            // With countOff false the caller gets false but the series stays open.
            if (countOff && open() != null) {
                end(context, "stopped", NO_NETWORK, now)
                // Read once by [consumeNoNetwork].
                markNoNetwork()
            }
            return false
        }
        return false
    }

    /** No network key and no fresh proof of reachability. */
    fun deviceOffline(context: Context): Boolean =
        EntryNetMarks.netKey(context) == null && !networkProvenNow()

    /** Save one walk step into the open series: counter, timestamp, what the walk is on right now. */
    @Synchronized
    fun step(step: Step, blockedBy: String?, now: Long = System.currentTimeMillis()) {
        val state = open() ?: return
        // A null blockedBy keeps the earlier reason instead of clearing it.
        save(state.copy(touchedAt = now, steps = state.steps + 1, blockedBy = blockedBy ?: state.blockedBy, step = step))
    }

    /** The step of the live or just ended series. */
    fun currentStep(): Step? = recent()?.step

    /** Copies the current step's fields into [extra]. */
    fun putStep(extra: MutableMap<String, Any?>) {
        val step = recent()?.step ?: return
        extra["tier"] = step.tier
        extra["step"] = step.step
        extra["attempt"] = step.attempt
        extra["steps"] = step.steps
        extra["probe"] = step.probe
        extra["probeDead"] = step.probeDead
        step.preProbe?.let { extra["preProbe"] = it }
        step.relayDrainSkipped?.let { extra["relayDrainSkipped"] = it }
    }

    internal fun stepOf(
        c: EntryWalk.Candidate,
        attempt: Int,
        steps: Int,
        probe: String,
        probeDead: Int,
        preProbe: Int? = null,
        probeOk: Boolean? = null,
        probeMs: Long? = null,
        probeErr: String? = null,
        relayDrainSkipped: Int? = null
    ): Step = Step(
        tier = tierName(c.tier),
        step = c.tier,
        attempt = attempt,
        steps = steps,
        probe = probe,
        probeDead = probeDead,
        preProbe = preProbe,
        entryId = c.entry.id,
        transport = if (c.h3) "h3" else "h2",
        relayId = c.relayId,
        location = c.entry.group,
        probeOk = probeOk,
        probeMs = probeMs,
        probeErr = probeErr,
        relayDrainSkipped = relayDrainSkipped?.takeIf { it > 0 }
    )

    /** Ends the series for a lifecycle stop, unless the stop hands the walk over. */
    fun onStop(context: Context, reason: String) {
        // Hand-off reasons return null here and leave the series open.
        val (result, blockedBy) = outcomeOfStop(reason) ?: return
        end(context, result, blockedBy, System.currentTimeMillis())
    }

    /** Result and end reason for a stop reason, null for hand-offs. */
    internal fun outcomeOfStop(reason: String): Pair<String, String?>? = when {
        reason in HANDOFFS -> null
        reason == "user_switched_off" -> "cancelled" to "user"
        reason == "subscription_cancelled" -> "failed" to "blocked"
        reason == "entries_exhausted" || reason == "dead_location" -> "failed" to "walk_exhausted"
        reason == "liveness_gave_up" -> "failed" to "liveness_gave_up"
        reason == "disconnected" -> "failed" to "recovery_exhausted"
        reason == NO_NETWORK -> "stopped" to NO_NETWORK
        else -> "stopped" to "walk_stopped"
    }

    /** Closes the open series and reports its summary. */
    @Synchronized
    fun end(context: Context, result: String, blockedBy: String? = null, now: Long = System.currentTimeMillis()) {
        val state = open() ?: return
        // Saved before reporting, so readers see it ended even if the report fails. The summary
        // below uses the state from before the end.
        save(state.copy(endedAt = now, gaveUp = givesUp(result, blockedBy), endReason = blockedBy))

        // A failure to read network info still reports the event, just without those fields.
        val fields: MutableMap<String, Any?> = try {
            NetworkInfoUtil.buildNetworkInfo(context)
        } catch (e: Exception) {
            LinkedHashMap()
        }
        // Summary fields replace any network info fields of the same name.
        fields.putAll(summary(state, now))
        Asmo360AnalyticsApi.reportCritical(
            stage = "connect_series",
            reason = blockedBy,
            result = result,
            extra = fields
        )
    }

    /** The connect window of a start ran out with the series still open: it ends as given up. */
    fun onSettled(context: Context, auto: Boolean) {
        if (open() != null) end(context, "ceiling", if (auto) "auto" else "manual")
    }

    /** Whether an ending with this result and reason counts as giving up. */
    internal fun givesUp(result: String, blockedBy: String?): Boolean =
        result == "failed" || result == "ceiling" || blockedBy == NO_NETWORK

    /** Returns the given-up series once, marking its notice as shown. */
    @Synchronized
    internal fun claimNotice(now: Long = System.currentTimeMillis()): State? =
        load()?.takeIf { !it.noticeShown && gaveUp(it, now) }?.also {
            // Synchronized with the read, so two callers cannot both claim the same notice.
            save(it.copy(noticeShown = true))
        }

    /** Marks the notice of the last series as shown. */
    internal fun noticeTold() {
        val state = load() ?: return
        if (!state.noticeShown) save(state.copy(noticeShown = true))
    }

    /** The last series gave up within [GAVE_UP_TTL_MS]. */
    fun gaveUp(now: Long = System.currentTimeMillis()): Boolean = gaveUp(load(), now)

    internal fun gaveUp(state: State?, now: Long): Boolean = state?.let {
        val ended = it.endedAt
        // A negative gap, as after a clock change, and a gap of exactly the TTL both count as not
        // given up.
        ended != null && it.gaveUp && now - ended in 0 until GAVE_UP_TTL_MS
    } ?: false

    /**
     * Based on the last touch, not active time, so offline holds do not shorten this window.
     */
    internal fun isWalking(state: State?, now: Long): Boolean =
        state != null && state.endedAt == null && now - state.touchedAt <= CEILING_MS

    /** The open series hit the ceiling. */
    fun ceilingHit(now: Long = System.currentTimeMillis()): Boolean = open()?.ceilingHit(now) ?: false

    /** The live or just ended series is on the reserve tier. */
    fun onReserve(): Boolean = recent()?.step?.step == 6

    /** Active time of the open series. */
    fun activeMs(now: Long = System.currentTimeMillis()): Long? = open()?.activeMs(now)

    /** Returns and clears the no-network mark. */
    fun consumeNoNetwork(): Boolean = runCatching {
        val ts = MmkvManager.decodeSettingsLong(KEY_NO_NETWORK, 0L)
        // Removed on read, so the mark is reported once.
        if (ts > 0) MmkvManager.removeSettings(KEY_NO_NETWORK)
        ts > 0
    }.getOrDefault(false)

    private fun markNoNetwork() {
        runCatching { MmkvManager.encodeSettings(KEY_NO_NETWORK, System.currentTimeMillis()) }
    }

    /** Records an off press. */
    fun markOff(now: Long = System.currentTimeMillis()) {
        runCatching { MmkvManager.encodeSettings(KEY_OFF_AT, now) }
    }

    private fun liftOffWindow() {
        runCatching { MmkvManager.removeSettings(KEY_OFF_AT) }
    }

    /** The last off press lies within [OFF_WINDOW_MS]. */
    fun inOffWindow(now: Long = System.currentTimeMillis()): Boolean = runCatching {
        val ts = MmkvManager.decodeSettingsLong(KEY_OFF_AT, 0L)
        // A stored 0 means no press. The window excludes a future timestamp and ends at exactly 5
        // 000 ms.
        ts > 0 && now - ts in 0 until OFF_WINDOW_MS
    }.getOrDefault(false)

    fun markNetworkProven(now: Long = System.currentTimeMillis()) {
        runCatching { MmkvManager.encodeSettings(KEY_PROVEN, now) }
    }

    /** A request reached its destination within [NETWORK_PROOF_TTL_MS]. */
    fun networkProvenNow(now: Long = System.currentTimeMillis()): Boolean = runCatching {
        val ts = MmkvManager.decodeSettingsLong(KEY_PROVEN, 0L)
        ts > 0 && now - ts in 0 until NETWORK_PROOF_TTL_MS
    }.getOrDefault(false)

    fun offPressedSince(since: Long): Boolean = runCatching {
        // A press on cleared the mark, so an off press before it no longer counts.
        MmkvManager.decodeSettingsLong(KEY_OFF_AT, 0L) >= since
    }.getOrDefault(false)

    /** Field set of the critical event. */
    internal fun summary(s: State, now: Long): Map<String, Any> {
        val map = mutableMapOf<String, Any>(
            "seriesId" to s.id,
            "totalMs" to now - s.startedAt,
            "steps" to s.steps,
            "ceilingHit" to s.ceilingHit(now)
        )
        // Includes a hold still in progress, matching [State.activeMs].
        val offline = s.offlineMs + (s.holdSince?.let { now - it } ?: 0L)
        if (offline > 0) map["offlineMs"] = offline
        s.step?.let {
            map["tier"] = it.tier
            map["planSteps"] = it.steps
            it.relayDrainSkipped?.let { n -> map["relayDrainSkipped"] = n }
        }
        s.blockedBy?.let { map["blockedBy"] = it }
        s.net?.let { map["net"] = it }
        return map
    }

    /** Tier names for the report. */
    fun tierName(tier: Int): String = when (tier) {
        1 -> "picked"
        2 -> "picked_via_ru"
        3 -> "remembered"
        4 -> "others"
        5 -> "via_ru"
        else -> "reserve"
    }

    internal fun last(): State? = load()

    /**
     * A blank or unparsable value reads as no series.
     */
    private fun load(): State? = runCatching {
        MmkvManager.decodeSettingsString(KEY)?.takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, State::class.java) }
    }.getOrNull()

    private fun open(): State? = load()?.takeIf { it.endedAt == null }

    /** The open series, or one that ended within [AFTERLIFE_MS]. */
    private fun recent(now: Long = System.currentTimeMillis()): State? = load()?.takeIf {
        // Unlike the other windows, this one includes its upper bound.
        it.endedAt == null || now - it.endedAt in 0..AFTERLIFE_MS
    }

    /**
     * Failures are logged, not thrown. The stored series then stays as it was.
     */
    private fun save(state: State) = runCatching {
        MmkvManager.encodeSettings(KEY, gson.toJson(state))
    }.onFailure { Log.w(TAG, "save failed: ${it.javaClass.simpleName}") }
}
