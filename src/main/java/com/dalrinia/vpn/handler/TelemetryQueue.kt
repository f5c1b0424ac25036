package com.dalrinia.vpn.handler

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.dalrinia.vpn.AngApplication
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Persistent queue for telemetry events, stored per process in MMKV.
 *
 * Rules:
 *  - Drain drops an event once it has been sent OR aged > 24h OR attempts >= 10.
 *  - Reentrant drain ignored: only one drain runs at a time.
 */
object TelemetryQueue {
    private const val TAG = "TelemetryQueue"
    private const val BASE_KEY = "telemetry_critical_q_v1"
    // Queue key suffix used by the tunnel daemon process.
    private const val DAEMON_SUFFIX = "_daemon"

    private fun processSuffix(): String? = try {
        val name = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
        else {
            val myPid = android.os.Process.myPid()
            (AngApplication.application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.runningAppProcesses?.firstOrNull { it.pid == myPid }?.processName
        }
        val idx = name?.indexOf(':') ?: -1
        // Only the part after the first ':' counts, so "pkg:TrustTunnelDaemon" gives
        // "TrustTunnelDaemon". A name without ':', or ending in ':', gives null, which means the
        // main process.
        if (idx >= 0) name!!.substring(idx + 1).takeIf { it.isNotEmpty() } else null
    } catch (e: Exception) { null }

    private const val MAX_QUEUE = 200
    private const val MAX_ATTEMPTS = 10
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000  // 24 hours
    private const val BATCH = 50

    data class Event(
        val id: String = UUID.randomUUID().toString(),
        val stage: String,
        val reason: String? = null,
        val detail: String? = null,
        val cred: String? = null,
        val state: String? = null,
        val result: String? = null,
        val context: Map<String, Any?>? = null,
        val clientElapsedMs: Long? = null,
        val enqueuedAt: Long = System.currentTimeMillis(),
        var attempts: Int = 0
    )

    // Key is fixed per process for this process's lifetime.
    private val KEY: String by lazy {
        /**
         * This runs once, because the key is lazy, so the process lookup is never repeated for the
         * key.
         */
        when (val s = processSuffix()) {
            null -> BASE_KEY
            "TrustTunnelDaemon" -> BASE_KEY + DAEMON_SUFFIX
            else -> "${BASE_KEY}_$s"
        }
    }
    private fun isDaemonProcess(): Boolean = processSuffix() != null
    private val gson = Gson()
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val draining = AtomicBoolean(false)

    private fun load(): MutableList<Event> {
        val s = MmkvManager.decodeSettingsString(KEY) ?: return mutableListOf()
        return try {
            gson.fromJson(s, Array<Event>::class.java)?.toMutableList() ?: mutableListOf()
        } catch (_: Exception) { mutableListOf() }
    }

    /**
     * Moves events left in the daemon process's queue into this process's queue,
     * only from a non-daemon process while the tunnel service is not running.
     */
    fun adoptOrphanedDaemonQueue() {
        if (isDaemonProcess() || V2RayServiceManager.isRunningPersistent()) return
        val s = MmkvManager.decodeSettingsString(BASE_KEY + DAEMON_SUFFIX) ?: return
        if (s.isBlank() || s == "[]") return
        val stranded: List<Event> = try {
            gson.fromJson(s, Array<Event>::class.java)?.toList() ?: emptyList()
        } catch (_: Exception) { emptyList() }
        // The daemon key is reset before merging, so a later call finds "[]" and returns at the
        // blank check instead of adopting the same events again.
        MmkvManager.encodeSettings(BASE_KEY + DAEMON_SUFFIX, "[]")
        if (stranded.isEmpty()) return
        synchronized(lock) {
            val cur = load()
            val ids = cur.map { it.id }.toHashSet()
            // Events whose id is already queued are skipped, so adopting the same events again
            // never duplicates them.
            cur.addAll(stranded.filter { it.id !in ids })
            // Oldest events sit at the front, so the overflow is trimmed from there. With 180
            // queued and 30 adopted, the first 10 are dropped.
            while (cur.size > MAX_QUEUE) cur.removeAt(0)
            save(cur)
        }
        Log.w(TAG, "adopted ${stranded.size} events from the stopped tunnel service")
        drainAsync()
    }
    private fun save(list: List<Event>) {
        MmkvManager.encodeSettings(KEY, gson.toJson(list))
    }

    /** Add an event. Drains in background. */
    fun enqueue(
        stage: String,
        reason: String? = null,
        detail: String? = null,
        cred: String? = null,
        state: String? = null,
        result: String? = null,
        context: Map<String, Any?>? = null,
    ) {
        synchronized(lock) {
            val q = load()
            q.add(Event(
                stage            = stage,
                reason           = reason,
                detail           = detail,
                cred             = cred,
                state            = state,
                result           = result,
                context          = context,
                clientElapsedMs  = Asmo360AnalyticsApi.elapsedMsSinceProcessStart(),
            ))
            // A full queue drops its oldest event, so the newest 200 are kept.
            while (q.size > MAX_QUEUE) q.removeAt(0)
            save(q)
        }
        drainAsync()
    }

    /** Starts a background drain unless one is already running. */
    fun drainAsync() {
        if (draining.get()) return
        scope.launch { drain() }
    }

    private suspend fun drain() {
        // This compare-and-set is the real guard. The check in drainAsync can race, so two
        // launches may reach this point, but only one proceeds.
        if (!draining.compareAndSet(false, true)) return
        var again = false
        try {
            // 1. Drop stale/over-retried events inside the lock.
            synchronized(lock) {
                val q = load()
                val now = System.currentTimeMillis()
                // An event exactly 24h old is still kept. One with 10 attempts is dropped before
                // it is tried an eleventh time.
                val kept = q.filter { e ->
                    now - e.enqueuedAt <= MAX_AGE_MS && e.attempts < MAX_ATTEMPTS
                }
                // Storage is written only when something was actually dropped.
                if (kept.size != q.size) save(kept)
            }

            // 2. Snapshot a batch under the lock; the lock is not held across the network call.
            val batch = synchronized(lock) { load().take(BATCH) }
            // Returning here still runs the finally block, so the draining flag is cleared.
            if (batch.isEmpty()) return

            // 3. Network call outside the lock.
            val ok = Asmo360AnalyticsApi.postClientEvents(batch.map { ev ->
                mapOf(
                    "event" to ev.stage,
                    "reason" to ev.reason,
                    "detail" to ev.detail,
                    "cred" to ev.cred,
                    "state" to ev.state,
                    "result" to ev.result,
                    "context" to ev.context,
                    "clientElapsedMs" to ev.clientElapsedMs,
                )
            })

            if (ok) {
                // 4. Remove only the events that were sent (by id): events enqueued
                //    during the network call survive.
                val remaining = synchronized(lock) {
                    val q = load()
                    val sentIds = batch.map { it.id }.toHashSet()
                    q.removeAll { sentIds.contains(it.id) }
                    save(q)
                    q.size
                }
                // Events are still queued after a successful send: drain again shortly.
                if (remaining > 0) { delay(300); again = true }
            } else {
                // Failed send: count an attempt for every event of the batch.
                synchronized(lock) {
                    val q = load()
                    val sentIds = batch.map { it.id }.toHashSet()
                    // Attempts are raised on the freshly loaded copies, so events trimmed or
                    // adopted during the call are counted correctly. The list is then saved back.
                    q.forEach { if (it.id in sentIds) it.attempts++ }
                    save(q)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "drain error: ${e.message}")
        } finally {
            // The flag must be cleared before the recursive call below. Otherwise its
            // compare-and-set would fail and the follow-up drain would do nothing.
            draining.set(false)
        }
        if (again) drain()
    }

    fun size(): Int = synchronized(lock) { load().size }
}
