package com.dalrinia.vpn.handler

import android.net.TrafficStats
import android.os.Process
import android.util.Log
import com.dalrinia.vpn.config.BundledConfigs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * TrafficLedger — per-app traffic accounting.
 *
 * Samples the app's UID byte counters from `TrafficStats` and adds the deltas to buckets keyed by
 * `(day, credTier, limitState)`. Closed buckets are picked up by [TrafficLedgerReporter].
 * Sampling is armed by [onTunnelUp] and disarmed by [onTunnelDown]; the arm flag is persisted.
 *
 *  - A reading that goes backwards (`now < last`) is treated as a counter reset: the new reading
 *    becomes the baseline and that interval is dropped.
 *  - credTier and limitState are read at sample time. When the active config cannot be resolved
 *    the tier falls back to `"personal"`; limitState comes from [LimitController].
 *  - Buckets older than [RETAIN_DAYS] are dropped undelivered.
 *
 * Storage: the MMKV settings store, as a JSON map of buckets.
 */
object TrafficLedger {

    private const val TAG = "TrafficLedger"

    private const val KEY_BUCKETS = "traffic_ledger_buckets_v1"
    private const val KEY_LAST_TX = "traffic_ledger_last_tx_v1"
    private const val KEY_LAST_RX = "traffic_ledger_last_rx_v1"
    private const val KEY_SAMPLING = "traffic_ledger_sampling_v1"

    /**
     * A bucket survives while its day is on or after the day RETAIN_DAYS before now; older ones
     * are removed by closedBuckets().
     */
    private const val RETAIN_DAYS = 14

    private val gson = Gson()
    private val lock = Any()

    // ---- Public API ----------------------------------------------------------------------------

    /** Re-baseline counters and arm sampling. */
    fun onTunnelUp() {
        // The baseline is taken at arm time, so traffic from before the tunnel came up never
        // reaches a bucket.
        synchronized(lock) {
            val now = readCounters()
            if (now == null) {
                // Counters unavailable: disable sampling rather than adopt a bogus baseline.
                Log.w(TAG, "TrafficStats unsupported on this device — ledger disabled")
                MmkvManager.encodeSettings(KEY_SAMPLING, false)
                return
            }
            MmkvManager.encodeSettings(KEY_LAST_TX, now.first)
            MmkvManager.encodeSettings(KEY_LAST_RX, now.second)
            MmkvManager.encodeSettings(KEY_SAMPLING, true)
        }
        Log.w(TAG, "ledger armed (cred=${currentCred()}, state=${currentState()})")
    }

    /** Final sample then disarm. */
    fun onTunnelDown() {
        // This must run before the flag is cleared, because sample() returns early once sampling
        // is off; reversing the order loses the last interval.
        sample() // last interval before disarming
        synchronized(lock) { MmkvManager.encodeSettings(KEY_SAMPLING, false) }
    }

    /** Take one sample: diff the UID byte counters since the last tick and add the delta to the
     *  `(today, cred, state)` bucket. No-op until armed by [onTunnelUp]. */
    fun sample() {
        synchronized(lock) {
            // The flag is persisted, so the ledger stays armed across process restarts until
            // onTunnelDown or a failed onTunnelUp clears it.
            if (!MmkvManager.decodeSettingsBool(KEY_SAMPLING, false)) return
            val now = readCounters() ?: return // counters unavailable
            val (txNow, rxNow) = now

            val txLast = MmkvManager.decodeSettingsLong(KEY_LAST_TX, 0L)
            val rxLast = MmkvManager.decodeSettingsLong(KEY_LAST_RX, 0L)

            // If either counter goes backwards, both are re-baselined, so tx and rx deltas always
            // cover the same interval.
            if (txNow < txLast || rxNow < rxLast) {
                // Counter went backwards (e.g. after a reboot): adopt this reading as the new
                // baseline and drop the interval, since its delta is unknowable.
                Log.w(TAG, "counter went backwards (reboot?) — re-baselining, interval dropped")
                MmkvManager.encodeSettings(KEY_LAST_TX, txNow)
                MmkvManager.encodeSettings(KEY_LAST_RX, rxNow)
                return
            }

            val dTx = txNow - txLast
            val dRx = rxNow - rxLast
            MmkvManager.encodeSettings(KEY_LAST_TX, txNow)
            MmkvManager.encodeSettings(KEY_LAST_RX, rxNow)
            if (dTx == 0L && dRx == 0L) return // idle interval — nothing to attribute

            // Day, tier and state are read now, so an interval that spans midnight or a tier
            // change is credited entirely to the new values.
            val day = MmkvManager.limitDayString()
            val cred = currentCred()
            val state = currentState()
            val key = keyOf(day, cred, state)

            val store = load()
            // userId is captured only when the bucket is created; later samples keep that value.
            val bucket = store[key] ?: Bucket(
                day = day, cred = cred, state = state, userId = MmkvManager.decodeMirroredUserId()
            )
            // For example, last tx 10_000 and now 12_500 adds 2_500 to up; rx goes into down the
            // same way.
            bucket.up += dTx
            bucket.down += dRx
            store[key] = bucket
            save(store)
        }
    }

    /** Buckets whose day is strictly before today, after pruning those older than [RETAIN_DAYS].
     *  Sorted by day. */
    fun closedBuckets(): List<Bucket> = synchronized(lock) {
        val today = MmkvManager.limitDayString()
        val cutoff = MmkvManager.limitDayString(System.currentTimeMillis() - RETAIN_DAYS * 86_400_000L)
        val store = load()
        // Day strings are compared as text, so this ordering holds only if limitDayString sorts
        // chronologically.
        val stale = store.filterValues { it.day < cutoff }.keys
        if (stale.isNotEmpty()) {
            Log.w(TAG, "dropping ${stale.size} bucket(s) older than $RETAIN_DAYS days, undelivered")
            for (k in stale) store.remove(k)
            save(store)
        }
        // Today's bucket is excluded because sample() may still add to it.
        store.values.filter { it.day < today }.sortedBy { it.day }
    }

    /** Removes the given bucket from the store. */
    fun drop(bucket: Bucket) = synchronized(lock) {
        val store = load()
        // This saves only when something was removed, so dropping an already removed bucket writes
        // nothing.
        if (store.remove(bucket.key()) != null) save(store)
    }

    // ---- Internals -----------------------------------------------------------------------------

    /** UID-scoped cumulative counters as (tx, rx), or null when either is reported as
     *  unsupported (-1). */
    private fun readCounters(): Pair<Long, Long>? {
        val uid = Process.myUid()
        val tx = TrafficStats.getUidTxBytes(uid)
        val rx = TrafficStats.getUidRxBytes(uid)
        if (tx == TrafficStats.UNSUPPORTED.toLong() || rx == TrafficStats.UNSUPPORTED.toLong()) {
            return null
        }
        return Pair(tx, rx)
    }

    private fun currentCred(): String = try {
        // Credential tier of the subscription behind the selected server; "personal" on any miss.
        val guid = MmkvManager.getSelectServer() ?: return "personal"
        val config = MmkvManager.decodeServerConfig(guid) ?: return "personal"
        val url = config.subscriptionId?.let { MmkvManager.decodeSubscription(it)?.url }
        BundledConfigs.bundleCredTier(url) ?: "personal"
    } catch (e: Exception) {
        "personal"
    }

    private fun currentState(): String = try {
        if (LimitController.INSTANCE.isLimited()) "limited" else "full"
    } catch (e: Exception) {
        "full"
    }

    /**
     * This is the same format as Bucket.key(), so drop() finds the entry that sample() wrote.
     */
    private fun keyOf(day: String, cred: String, state: String) = "$day|$cred|$state"

    private fun load(): MutableMap<String, Bucket> {
        val raw = MmkvManager.decodeSettingsString(KEY_BUCKETS) ?: return mutableMapOf()
        return try {
            val type = object : TypeToken<MutableMap<String, Bucket>>() {}.type
            // Gson returns null for an empty or "null" blob, which is treated as an empty store.
            gson.fromJson(raw, type) ?: mutableMapOf()
        } catch (e: Exception) {
            // Unreadable blob → start from an empty store rather than throwing into the sampler.
            Log.w(TAG, "bucket store unreadable, starting fresh: ${e.message}")
            mutableMapOf()
        }
    }

    private fun save(store: Map<String, Bucket>) {
        MmkvManager.encodeSettings(KEY_BUCKETS, gson.toJson(store))
    }

    /** Traffic of one `(day, cred, state)` combination; `userId` is null when unknown. */
    data class Bucket(
        val day: String,
        val cred: String,
        val state: String,
        var up: Long = 0L,
        var down: Long = 0L,
        val userId: Int? = null,
    ) {
        /** Store key of this bucket. */
        fun key(): String = keyOf(day, cred, state)
    }
}
