/*
 * Each closed ledger bucket becomes one traffic_daily telemetry event carrying its day, byte
 * totals and optional userId, tagged with the bucket's cred and state. Once queued, the bucket is
 * removed from the ledger.
 */
package com.dalrinia.vpn.handler

import android.util.Log

/**
 * Queues the closed days of [TrafficLedger] as `traffic_daily` telemetry events and drops each
 * queued bucket from the ledger.
 */
object TrafficLedgerReporter {
    private const val TAG = "TrafficLedgerReporter"

    fun reportClosedDays() {
        try {
            val closed = TrafficLedger.closedBuckets()
            if (closed.isEmpty()) return
            for (bucket in closed) {
                val payload = buildMap<String, Any> {
                    put("day", bucket.day)
                    put("up", bucket.up)
                    put("down", bucket.down)
                    bucket.userId?.let { put("userId", it) }
                    put("appVersion", "3.0.9")
                    put("build", "11000408")
                }
                // The enqueue happens before the drop. If the enqueue throws, the catch ends the
                // loop, so this bucket and any later ones stay in the ledger for a later call.
                TelemetryQueue.enqueue(
                    "traffic_daily",
                    cred = bucket.cred,
                    state = bucket.state,
                    context = payload,
                )
                TrafficLedger.drop(bucket)
            }
            Log.w(TAG, "queued ${closed.size} closed traffic day(s)")
        } catch (e: Exception) {
            Log.w(TAG, "reportClosedDays failed: ${e.message}")
        }
    }
}
