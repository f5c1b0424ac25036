package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Push delivery ACK queue (persistent, self-draining).
 *
 * When a push with a `deliveryId` is received, the id is enqueued here and posted to the backend
 * via `postLifecyclePushAck`. Only the `deliveryId` is sent.
 *
 * ## Self-draining
 *  An item leaves the disk queue once the send completes or is permanently rejected:
 *   - success          → SENT, removed.
 *   - 4xx except 401/408/429 → REJECTED with a distinct log, removed.
 *   - 401/408/429, other HTTP errors, send exception → RETRY (counted; bounded).
 *  The queue stays bounded by [MAX_ATTEMPTS] / [MAX_AGE_MS] / [MAX_QUEUE].
 *
 * Storage: MMKV settings.
 */
object PushAckQueue {

    private const val TAG = "PushAckQueue"
    private const val WORK_NAME = "push_ack_drain"

    private val gson = Gson()
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val draining = AtomicBoolean(false)

    /** MMKV key of the persisted queue. */
    private const val KEY = "push_ack_q_v1"

    /** Bound the growth: drop oldest on overflow. */
    private const val MAX_QUEUE = 100

    /** Stop retrying an item after this many attempts. */
    private const val MAX_ATTEMPTS = 10

    /** Drop items older than this. */
    private const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    /** Longest ackable deliveryId (after trimming). */
    const val MAX_ID_LENGTH = 64

    data class Item(
        val deliveryId: String,
        val enqueuedAt: Long = System.currentTimeMillis(),
        var attempts: Int = 0
    )

    /**
     * Per-item outcome of one drain attempt.
     *  - [SENT]   — sent: drop from disk.
     *  - [REJECTED] — permanent 4xx: diagnose, drop.
     *  - [RETRY]  — auth/network/5xx/send exception: keep queued, count one attempt.
     */
    enum class Outcome { SENT, REJECTED, RETRY }

    /**
     * Enqueue a delivery ack (trimmed, deduplicated), schedule the worker and try to drain.
     */
    fun enqueue(context: Context, deliveryId: String) {
        // Trimmed before deduplication, so ids differing only in surrounding whitespace count as
        // one. No length or blank check is made here; isAckable is separate.
        val d = deliveryId.trim()
        synchronized(lock) {
            val items = load()
            // A duplicate id is ignored and keeps its original enqueuedAt and attempts, so
            // re-enqueueing never resets its expiry.
            if (items.none { it.deliveryId == d }) {
                items.add(Item(d))
                // Bound growth: drop oldest on overflow.
                while (items.size > MAX_QUEUE) items.removeAt(0)
                save(items)
            }
        }
        scheduleWorker(context)
        drainAsync()
    }

    /** A deliveryId is ackable only if present, non-blank, and at most [MAX_ID_LENGTH] long once trimmed. */
    fun isAckable(deliveryId: String?): Boolean =
        !deliveryId.isNullOrBlank() && deliveryId.trim().length <= MAX_ID_LENGTH

    /** Best-effort drain on the IO scope (skipped while another drain is running). */
    fun drainAsync() {
        // This is only a fast path. The compareAndSet in drain is the real guard, so a racing
        // launch simply returns false.
        if (draining.get()) return
        scope.launch { drain() }
    }

    /**
     * Try to deliver each queued ack once (also used by [PushAckWorker]). Each `postLifecyclePushAck`
     * goes through [ServiceAccountFallback]. Sent / permanently-rejected IDs leave the queue; RETRY
     * items bump [Item.attempts] and are dropped on a later drain once they reach [MAX_ATTEMPTS] or
     * exceed [MAX_AGE_MS]. Returns `true` when the queue is empty afterwards (worker success),
     * `false` to reschedule.
     */
    suspend fun drain(): Boolean {
        // A concurrent caller gets false ("not empty") without touching the queue.
        if (!draining.compareAndSet(false, true)) return false
        try {
            // The snapshot is taken under the lock, but the network sends below run outside it, so
            // enqueue is never blocked on I/O.
            val snapshot = synchronized(lock) {
                val now = System.currentTimeMillis()
                val all = load()
                // Evict over-aged / over-attempted items before we try to send them.
                val alive = all.filter {
                    // An item aged exactly MAX_AGE_MS is kept. With MAX_ATTEMPTS = 10, an item is
                    // sent at most 10 times: at attempts 9 it is sent, bumped to 10, then evicted
                    // on the next drain.
                    now - it.enqueuedAt <= MAX_AGE_MS && it.attempts < MAX_ATTEMPTS
                }
                if (alive.size != all.size) {
                    Log.w(TAG, "expired ${all.size - alive.size} acks (age or attempts)")
                    save(alive)
                }
                alive
            }
            if (snapshot.isEmpty()) return true
            val token = SecureAuthStore.getToken()
            // With no token nothing is sent and no attempts are counted, so items then expire only
            // by age.
            if (token.isNullOrEmpty()) return false

            val sentIds = HashSet<String>()
            val rejectedIds = HashSet<String>()
            val retryIds = HashSet<String>()
            for (item in snapshot) {
                when (sendOne(token, item.deliveryId)) {
                    Outcome.SENT -> sentIds.add(item.deliveryId)
                    Outcome.REJECTED -> rejectedIds.add(item.deliveryId)
                    Outcome.RETRY -> retryIds.add(item.deliveryId)
                }
            }

            // The queue is reloaded instead of saving the snapshot, because enqueue may have added
            // ids during the sends. New ids are kept with their attempts unchanged.
            val remaining = synchronized(lock) {
                val current = load()
                // Drop only truly-delivered or permanently-rejected items; successful items are not
                // counted as attempts.
                current.removeAll { it.deliveryId in sentIds || it.deliveryId in rejectedIds }
                for (item in current) {
                    if (item.deliveryId in retryIds) item.attempts += 1
                }
                save(current)
                current.size
            }
            // Returns false if ids arrived during the sends, even when every snapshot item was
            // sent.
            return remaining == 0
        } catch (e: Exception) {
            Log.w(TAG, "drain error: ${e.message}")
            // An exception anywhere leaves attempts uncounted for this pass.
            return false
        } finally {
            // Always cleared, or every later drain would return false forever.
            draining.set(false)
        }
    }

    /**
     * Send one delivery ack through the centralized fallback, classifying the outcome.
     *
     * Permanent 4xx (except 401/408/429 transients) ⇒ [Outcome.REJECTED]: a distinct server
     * rejection. 401/408/429, other HTTP errors, and non-HTTP failures ⇒ [Outcome.RETRY].
     */
    private suspend fun sendOne(token: String, deliveryId: String): Outcome {
        return try {
            ServiceAccountFallback.withServiceAccountFallback("lifecycle-push-ack") {
                ApiService.postLifecyclePushAck(token, deliveryId)
            }
            Outcome.SENT
        } catch (e: HttpException) {
            // For example, 404 gives REJECTED, while 401, 429 and 500 give RETRY.
            val permanentReject = e.code in 400..499 &&
                e.code != 401 && e.code != 408 && e.code != 429
            if (permanentReject) {
                Log.w(TAG, "push-ack rejected ${e.code} (deliveryId=$deliveryId): ${e.message}")
                Outcome.REJECTED
            } else {
                Log.d(TAG, "push-ack transient ${e.code}, will retry")
                Outcome.RETRY
            }
        } catch (e: Exception) {
            Log.d(TAG, "push-ack deferred (offline/auth-pending): ${e.message}")
            Outcome.RETRY
        }
    }

    /** Current queued-ack count. */
    fun size(): Int = synchronized(lock) { load().size }

    private fun load(): MutableList<Item> {
        // A missing key means an empty queue.
        val raw = MmkvManager.decodeSettingsString(KEY) ?: return mutableListOf()
        return try {
            (gson.fromJson(raw, Array<Item>::class.java)?.toMutableList()) ?: mutableListOf()
        } catch (e: Exception) {
            // Unparseable JSON yields an empty list, and the next save overwrites the stored queue
            // with it.
            mutableListOf()
        }
    }

    private fun save(items: List<Item>) {
        MmkvManager.encodeSettings(KEY, gson.toJson(items))
    }

    private fun scheduleWorker(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val work = OneTimeWorkRequestBuilder<PushAckWorker>()
                .setConstraints(constraints)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .build()
            // KEEP ignores the request while unique work of this name is pending, so repeated
            // enqueues do not push the 30-second delay back.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, work)
        } catch (e: Exception) {
            // Best effort: enqueue() still calls drainAsync().
            Log.w(TAG, "schedule worker failed: ${e.message}")
        }
    }
}
