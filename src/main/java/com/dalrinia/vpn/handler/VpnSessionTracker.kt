package com.dalrinia.vpn.handler

import android.net.TrafficStats
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Singleton that tracks VPN session lifecycle for telemetry reporting.
 *
 * Captures protocol, server country, connect/disconnect timestamps,
 * duration, and byte counters via TrafficStats.
 *
 * Thread-safe: all state mutations are synchronized.
 */
object VpnSessionTracker {

    private const val TAG = "VpnSessionTracker"

    /** Background scope for polling on the IO dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Current active session state ──────────────────────────────────
    @Volatile
    var currentProtocol: String = ""
        private set

    @Volatile
    var currentServerCountry: String = ""
        private set

    @Volatile
    var connectStartTimeMs: Long = 0L
        private set

    @Volatile
    private var startTxBytes: Long = 0L

    @Volatile
    private var startRxBytes: Long = 0L

    @Volatile
    private var isActive = false

    /** Background job that polls for the first RX byte and reports a "first_byte" critical event. */
    @Volatile
    private var firstByteJob: Job? = null

    // ── Public API ────────────────────────────────────────────────────

    /**
     * Record a successful VPN connection.
     */
    @Synchronized
    fun onConnected(protocol: String, serverCountry: String) {
        // The earlier session is overwritten without being finalized, so it never becomes
        // lastSession.
        if (isActive) {
            Log.w(TAG, "onConnected while already active (failover?), " +
                "discarding old session: $currentProtocol / $currentServerCountry")
        }

        currentProtocol = protocol
        currentServerCountry = serverCountry
        connectStartTimeMs = System.currentTimeMillis()

        // Capture baseline byte counters via TrafficStats
        val myUid = android.os.Process.myUid()
        startTxBytes = TrafficStats.getUidTxBytes(myUid)
        startRxBytes = TrafficStats.getUidRxBytes(myUid)
        isActive = true

        // Fire a "first_byte" critical diagnostic once the UID's RX counter
        // grows past the baseline captured at connect time.
        val baseRx = startRxBytes
        // Copied into locals so this poller keeps its own baseline even if a later onConnected
        // overwrites startRxBytes.
        val myUidForPolling = myUid
        // A reconnect replaces the previous poller so only the newest session can report
        // first_byte.
        firstByteJob?.cancel()
        firstByteJob = scope.launch {
            // Polls every 2s until this deadline, so at most about 30 reads.
            val deadline = System.currentTimeMillis() + 60_000 // give up after 60s
            val unsupported = TrafficStats.UNSUPPORTED.toLong()
            while (isActive && System.currentTimeMillis() < deadline) {
                // Compare against the tracker's own saved baseline (baseRx).
                val current = TrafficStats.getUidRxBytes(myUidForPolling)
                // If either reading is unsupported, nothing is
                // reported. Example: baseline 5000, current 5200 gives a delta of 200, so
                // "first_byte" fires once and polling stops.
                if (current != unsupported && baseRx != unsupported && current - baseRx > 0) {
                    Asmo360AnalyticsApi.reportCritical("first_byte")
                    return@launch
                }
                delay(2_000)
            }
        }
    }

    /**
     * Record a VPN disconnection and capture the finalized session.
     *
     * @param reason Human-readable reason for disconnection.
     */
    @Synchronized
    fun onDisconnected(reason: String) {
        // Cancel any in-flight first_byte polling job.
        firstByteJob?.cancel()
        firstByteJob = null

        // The job is cancelled even without an active session; a repeated disconnect leaves
        // lastSession unchanged.
        if (!isActive) return

        val endTime = System.currentTimeMillis()
        // Integer division truncates: 90_999 ms gives 90 seconds.
        val durationSec = if (connectStartTimeMs > 0) {
            (endTime - connectStartTimeMs) / 1000
        } else {
            0L
        }

        // Capture end-of-session byte counters via TrafficStats.
        val myUid = android.os.Process.myUid()
        val endTxBytes = TrafficStats.getUidTxBytes(myUid)
        val endRxBytes = TrafficStats.getUidRxBytes(myUid)

        // Compute deltas (TrafficStats reports cumulative totals).
        // If TrafficStats is UNSUPPORTED (-1), report 0 rather than bogus deltas.
        val bytesUp = if (startTxBytes != -1L && endTxBytes != -1L) {
            // Clamped at 0 so a counter lower than the baseline never yields a negative byte
            // count.
            maxOf(0L, endTxBytes - startTxBytes)
        } else {
            Log.w(TAG, "TrafficStats UNSUPPORTED for TX (start=$startTxBytes, end=$endTxBytes)")
            0L
        }
        val bytesDown = if (startRxBytes != -1L && endRxBytes != -1L) {
            maxOf(0L, endRxBytes - startRxBytes)
        } else {
            Log.w(TAG, "TrafficStats UNSUPPORTED for RX (start=$startRxBytes, end=$endRxBytes)")
            0L
        }

        // Replaced only when an active session ends; read it after onDisconnected returns.
        lastSession = Session(
            protocol = currentProtocol,
            serverCountry = currentServerCountry,
            startTimeMs = connectStartTimeMs,
            endTimeMs = endTime,
            durationSec = durationSec,
            bytesUp = bytesUp,
            bytesDown = bytesDown,
            reason = reason
        )

        // Reset active session state
        isActive = false
        // Public readers see 0 while no session is active.
        connectStartTimeMs = 0L
    }

    /** Returns the finalized session from the most recent disconnect, or null. */
    @Volatile
    var lastSession: Session? = null
        private set

    /** Returns the currently active VPN protocol, or null if not connected. */
    fun vpnProtocol(): String? = if (isActive) currentProtocol else null

    /** Returns "connected" or "disconnected" for telemetry. */
    fun vpnStatus(): String = if (isActive) "connected" else "disconnected"

    // ── Data class for finalized session ──────────────────────────────

    data class Session(
        val protocol: String,
        val serverCountry: String,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val durationSec: Long,
        val bytesUp: Long,
        val bytesDown: Long,
        val reason: String
    )
}
