package com.dalrinia.vpn.handler

import android.os.SystemClock
import android.util.Log

/**
 * Tunnel lifetime telemetry.
 *
 * On stop, the stop reason is folded to a fixed kind/family coordinate (never a raw string) and
 * reported as `tunnel_died_silently`. A measurable connection (connect → stop) is additionally
 * reported as `tunnel_ended` with its `disconnectBy` origin and `sessionSec` uptime.
 *
 * On each successful connect, the current [Route] is diffed against the stored one: a relay ↔
 * direct hop within [ROUTE_TTL_MS] is reported as `node_changed_local`.
 *
 * MMKV reads/writes are guarded; any failure skips the report.
 */
object TunnelLifeTelemetry {

    private const val KEY_ROUTE = "tunnel.life.route_v1"
    private const val KEY_STOP_AT = "tunnel.life.lastStopAt"
    private const val KEY_STOP_REASON = "tunnel.life.lastStopReason"
    private const val KEY_WHY = "tunnel.life.switchWhy"
    private const val TAG = "TunnelLifeTelemetry"

    /** A stored route older than this is not diffed against the new one. */
    private const val ROUTE_TTL_MS = 30 * 60 * 1000L

    /** Reasons recorded for a node change without user action. */
    const val WHY_PROBE_STALL = "probe_stall"
    const val WHY_TRAFFIC_CHECK = "traffic_check"
    const val WHY_DIRECT_FAILED = "direct_failed"

    /**
     * Called once per completed connect. Starts the connect clock if needed, snapshots the
     * attempt's route, diffs it against the stored one and stores it.
     */
    fun onConnected() {
        // The clock starts only when it is not already running. Repeated connects within one cycle
        // keep the earliest start until a stop or session start clears it.
        if (connectedAtElapsed == 0L) {
            connectedAtElapsed = SystemClock.elapsedRealtime()
        }
        try {
            val snap = ConnectOutcomeTracker.attemptSnapshot()
            // entryId is null when there is no host or when the current entries have no match for
            // it.
            val now = Route(
                relay = snap.relay != null,
                entryId = snap.host?.let { VpnEntriesStore.INSTANCE.current()?.entryFor(it)?.id },
                relayId = snap.relay?.id,
                at = System.currentTimeMillis()
            )
            val prev = Route.decode(MmkvManager.decodeSettingsString(KEY_ROUTE))
            val why = MmkvManager.decodeSettingsString(KEY_WHY)?.takeIf { it.isNotBlank() }
            // The new route is stored and the pending why is cleared before anything is reported.
            // A report failure therefore cannot replay the same change, and a noted why is used
            // for at most one connect.
            MmkvManager.encodeSettings(KEY_ROUTE, now.encode())
            MmkvManager.encodeSettings(KEY_WHY, "")
            change(prev, now, why)?.let { ch ->
                val reason = ch["reason"] as String
                // detail is null when the new route has no entryId.
                val detail = ch["detail"] as String?
                // Null fields are not transmitted.
                Asmo360AnalyticsApi.reportCritical(
                    "node_changed_local", reason, detail,
                    extra = mapOf(
                        "from" to ch["from"], "to" to ch["to"],
                        "relayId" to ch["relayId"], "why" to ch["why"]
                    ).filterValues { it != null }
                )
            }
        } catch (e: Throwable) {
            Log.w(TAG, "route report skipped: ${e.javaClass.simpleName}")
        }
    }

    // Elapsed-realtime start of the current connection; 0 = no live connect clock.
    @Volatile
    private var connectedAtElapsed: Long = 0L

    /** Clears the connect clock so a cycle that never connects does not inherit an old uptime. */
    fun onSessionStart() {
        connectedAtElapsed = 0L
    }

    /**
     * Reports `tunnel_ended` once per measurable connection (ever connected and a running
     * connect clock), then clears the clock.
     */
    private fun reportEnded(raw: String, everConnected: Boolean) {
        val since = connectedAtElapsed
        connectedAtElapsed = 0L
        if (!everConnected || since == 0L) return
        val disconnectBy = disconnectBy(raw)
        Asmo360AnalyticsApi.reportCritical(
            "tunnel_ended",
            extra = mapOf(
                "disconnectBy" to disconnectBy,
                "stopReason" to raw,
                "sessionSec" to sessionSeconds(since, android.os.SystemClock.elapsedRealtime())
            )
        )
    }

    /** Origin of a disconnect: network loss, the user's own switch-off, service stop, or system. */
    internal fun disconnectBy(raw: String): String = when (raw) {
        "no_network", "disconnected" -> "network"
        "service_destroyed" -> "service_stopped"
        "user_switched_off" -> "user"
        else -> "system"
    }

    /** Elapsed seconds of one connection; a negative clock difference yields 0. */
    internal fun sessionSeconds(startElapsedMs: Long, nowElapsedMs: Long): Long =
        ((nowElapsedMs - startElapsedMs) / 1000L).coerceAtLeast(0L)

    /** Last stored stop reason; null when unset, blank or MMKV fails. */
    fun lastStopReason(): String? =
        runCatching { MmkvManager.decodeSettingsString(KEY_STOP_REASON)?.takeIf { it.isNotBlank() } }
            .getOrNull()

    /** MMKV lastStopAt epoch ms; null when unset. */
    fun lastStopAt(): Long? =
        runCatching { MmkvManager.decodeSettingsLong(KEY_STOP_AT, 0L).takeIf { it > 0L } }
            .getOrNull()

    /** `stuck_*` stop reasons mark the next node change as a probe stall. */
    private fun noteWhyFromRaw(raw: String) {
        // Restarts go through this check too, so a stuck restart also marks the next node change.
        if (raw.startsWith("stuck_")) {
            noteWhy(WHY_PROBE_STALL)
        }
    }

    /** Stores the reason for the next node change; failures are ignored. */
    fun noteWhy(why: String) {
        runCatching { MmkvManager.encodeSettings(KEY_WHY, why) }
    }

    /** Restart hook: stores the stop markers without reporting. */
    fun onRestart(raw: String) {
        // A restart does not touch the connect clock or the stored route.
        runCatching {
            MmkvManager.encodeSettings(KEY_STOP_REASON, raw)
            MmkvManager.encodeSettings(KEY_STOP_AT, System.currentTimeMillis())
            noteWhyFromRaw(raw)
        }
    }

    /**
     * Stop hook: stores the stop markers, reports `tunnel_ended` for a measurable connection and
     * `tunnel_died_silently` for reasons that fold to a known kind.
     */
    fun onStop(raw: String, everConnected: Boolean, overLimit: Boolean) {
        try {
            MmkvManager.encodeSettings(KEY_STOP_REASON, raw)
            MmkvManager.encodeSettings(KEY_STOP_AT, System.currentTimeMillis())
            if (raw == "user_switched_off") {
                // The user's own switch-off drops the stored route, so the next connect starts
                // a fresh diff baseline.
                MmkvManager.encodeSettings(KEY_ROUTE, "")
            }
            noteWhyFromRaw(raw)
            reportEnded(raw, everConnected)
            val (kind, disconnectBy) = fold(raw, overLimit) ?: return
            Asmo360AnalyticsApi.reportCritical(
                "tunnel_died_silently", kind,
                detail = disconnectBy,
                extra = mapOf("raw" to raw, "everConnected" to everConnected)
            )
        } catch (e: Throwable) {
            Log.w(TAG, "stop report skipped: ${e.javaClass.simpleName}")
        }
    }

    /** Folds a raw stop reason to a (kind, family) pair from a closed set; null for other reasons. */
    fun fold(raw: String, overLimit: Boolean): Pair<String, String>? = when (raw) {
        "service_destroyed" -> "service_destroyed" to "died"
        "user_switched_off" -> "user" to "stopped"
        "revoked" ->
            "revoked" to "died"
        "disconnected", "no_network" ->
            (if (overLimit) "over_limit" else "network_lost") to "died"
        "config_unparsed", "restart_failed", "stuck_connecting",
        "entries_exhausted", "start_failed", "establish_failed" ->
            "start_failed" to "died"
        else -> null
    }

    /**
     * Route diff → change record, null when nothing to report. Only a relay ↔ direct hop within
     * [ROUTE_TTL_MS] counts: to relay is `relay_fallback`, back to direct is `direct_return`.
     */
    internal fun change(prev: Route?, now: Route, why: String?): Map<String, Any?>? {
        // The limit is inclusive. With prev.at 0, a now.at of 1800000 is still diffed, but 1800001
        // is not. A wall clock that moved backwards gives a negative gap, which is diffed.
        if (prev == null || now.at - prev.at > ROUTE_TTL_MS) return null
        val networkMoved = prev.relay != now.relay
        // Only a relay/direct flip counts. A switch between entries on the same side returns null.
        if (networkMoved) return mapOf(
            "reason" to if (now.relay) "relay_fallback" else "direct_return",
            "detail" to now.entryId?.toString(),
            "from" to prev.entryId,
            "to" to now.entryId,
            "relayId" to (now.relayId ?: prev.relayId),
            "why" to (why ?: WHY_DIRECT_FAILED)
        )
        return null
    }

    /** Snapshot of the route; encoded as a `|`-separated string in the settings MMKV. */
    data class Route(
        val relay: Boolean,
        val entryId: Long?,
        val relayId: Long?,
        val at: Long
    ) {
        /**
         * Null ids become empty parts. For example, Route(false, 7, null, 1000) encodes as
         * "d|7||1000", and decode reads the empty part back as null.
         */
        fun encode(): String = listOf(
            if (relay) "r" else "d",
            entryId?.toString().orEmpty(),
            relayId?.toString().orEmpty(),
            at.toString()
        ).joinToString("|")

        companion object {
            /** Tolerant decode: anything malformed yields null instead of throwing. */
            fun decode(encoded: String?): Route? {
                encoded ?: return null
                // With limit 6, a string with extra separators still splits into more than 4 parts
                // and is rejected.
                val parts = encoded.split("|", limit = 6)
                // The empty string written on a user switch-off splits to a single part and
                // decodes to null, so the next connect reports no change.
                if (parts.size != 4 || parts[0] !in setOf("r", "d")) return null
                return Route(
                    relay = parts[0] == "r",
                    entryId = parts[1].toLongOrNull(),
                    relayId = parts[2].toLongOrNull(),
                    at = parts[3].toLongOrNull() ?: return null
                )
            }
        }
    }
}
