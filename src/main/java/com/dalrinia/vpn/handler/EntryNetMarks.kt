package com.dalrinia.vpn.handler

import app.core.NetworkInfoUtil
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale

/**
 * Bad entries are bound to the NETWORK they were tried on (transport plus an optional mobile
 * subscriber marker like "MOBILE:310260") and persisted in MMKV, so a retry on the same
 * network never re-picks an entry that already failed there. A different network starts
 * with a clean slate.
 *
 * Marks are kept per connection: the relay pair ("relay/<put>/<exit>") or the transport
 * host ("h3/example.com").
 *
 * ONE TTL ([TTL_MS]) for every mark; per-network buckets are capped at [MAX_PER_NET] newest
 * and at most [MAX_NETS] networks are kept.
 */
object EntryNetMarks {
    private const val KEY = "vpn_entry_net_marks"
    /** Last real network, persisted. */
    private const val KEY_LAST_REAL = "vpn_last_real_net"
    private const val TAG = "EntryNetMarks"
    /** One lifetime for every mark. */
    private const val TTL_MS = 10 * 60_000L
    /** Bound on how many networks keep buckets. */
    private const val MAX_NETS = 8
    /** Keys per network bucket (newest kept). */
    private const val MAX_PER_NET = 32
    private const val H3 = "h3/"

    private val gson = Gson()
    private val type = object : TypeToken<MutableMap<String, MutableMap<String, Long>>>() {}.type

    /** Transport key of a host: prefixed with [H3] when h3 is selected for it. */
    private fun transportKey(k: String): String {
        return if (PersonalConfigRefetch.selectedIsH3(k)) H3 + k else k
    }

    private fun load(now: Long): MutableMap<String, MutableMap<String, Long>> {
        val mark = MmkvManager.decodeSettingsString(KEY)
        if (mark == null) {
            return LinkedHashMap()
        }
        val parsed: MutableMap<String, MutableMap<String, Long>> = try {
            gson.fromJson(mark, type) ?: LinkedHashMap()
        } catch (e: Exception) {
            // Unparseable data counts as no marks; the next save overwrites it.
            LinkedHashMap()
        }
        // Drop expired marks, then networks left without any.
        parsed.values.forEach { m -> m.entries.removeAll { it.value <= now } }
        parsed.entries.removeAll { it.value.isEmpty() }
        return parsed
    }

    private fun save(map: MutableMap<String, MutableMap<String, Long>>) {
        if (map.isEmpty()) {
            // An empty map removes the key instead of storing an empty object.
            MmkvManager.removeSettings(KEY)
        } else {
            val next = gson.toJson(map)
            MmkvManager.encodeSettings(KEY, next)
        }
    }

    /** This connection's network key: the held key, else the current network's key, else the
     *  last real network once the network is proven. */
    private fun markKey(context: Context): String? {
        ConnectSeries.heldKey()?.let { return it }
        netKey(context)?.let { return it }
        // The stored last real network is used only when the network is proven; otherwise nothing
        // is marked or reported bad.
        return if (ConnectSeries.networkProvenNow()) lastRealKey() else null
    }

    private fun pairKey(putId: Long, exitId: Long): String = "relay/$putId/$exitId"

    @Synchronized
    fun mark(context: Context, host: String?, reason: String) {
        // Null or blank hosts are ignored; lowercasing makes marks match regardless of host case.
        val h = host?.takeIf { it.isNotBlank() }?.lowercase() ?: return
        val k = markKey(context) ?: return
        val block = VpnEntriesStore.INSTANCE.current()
        val entry = block?.entryFor(h)
        val relay = block
            ?.relayOf(h, EntryAddressPin.current()?.takeIf { it.host.equals(h, true) }?.index, null)
            ?.takeIf { entry != null && it.id != null }
        // Relay: mark the put/exit pair; otherwise mark the transport key of the host.
        val v = if (relay != null) {
            // The takeIf above leaves relay non-null only when entry and relay.id are both
            // non-null.
            pairKey(relay.id!!, entry!!.id)
        } else {
            transportKey(h)
        }
        val now = System.currentTimeMillis()
        val map = load(now)
        val bucket = map.getOrPut(k) { LinkedHashMap() }
        // Stores the expiry time, not the mark time; e.g. now + 600000 ms.
        bucket[v] = now + TTL_MS
        // TTL is the same for every mark, so the earliest expiry is the oldest mark; a 33rd key
        // drops exactly one.
        while (bucket.size > MAX_PER_NET) bucket.entries.minByOrNull { it.value }?.let { bucket.remove(it.key) }
        while (map.size > MAX_NETS) {
            // Evicts the network whose newest mark expires soonest. With nine networks, the one
            // idle longest goes.
            map.entries.minByOrNull { e -> e.value.values.maxOrNull() ?: 0L }?.let { map.remove(it.key) }
        }
        save(map)
        Log.w(TAG, "entry $v marked bad for $k ($reason)")
        // Without a known entry, only the network mark is kept; good-entry and direct-reach state
        // stay untouched.
        if (entry == null) return
        if (relay != null) EntryGood.dropKey(context, EntryWalk.key(entry.id, relay.addr, false))
        else {
            EntryGood.drop(context, entry.id, PersonalConfigRefetch.selectedIsH3(h), block!!.relays.map { it.addr })
            DirectFailed.INSTANCE.note(context, entry.id)  // direct reach dead → stop trying it
        }
    }

    @Synchronized
    fun isBad(context: Context, host: String?): Boolean {
        val h = host?.lowercase()
        return isBadKey(context, h)
    }

    /** h3 lane only. */
    @Synchronized
    fun isBadH3(context: Context, host: String?): Boolean {
        val h = host?.lowercase()
        // Checks the h3 key whether or not h3 is currently selected for the host.
        return isBadKey(context, h?.let { H3 + it })
    }

    @Synchronized
    fun isBadPair(context: Context, putId: Long, exitId: Long): Boolean =
        isBadKey(context, pairKey(putId, exitId))

    private fun isBadKey(context: Context, v: String?): Boolean {
        if (v == null) return false
        val k = markKey(context) ?: return false
        val exp = load(System.currentTimeMillis())[k]?.get(v) ?: return false
        // Re-checks against a fresh clock, since the map was filtered with an earlier timestamp.
        return exp > System.currentTimeMillis()
    }

    /** Clears the bad mark of [host] on the current network. */
    @Synchronized
    fun clear(context: Context, host: String?) {
        val h = host?.lowercase() ?: return
        val k = markKey(context) ?: return
        val map = load(System.currentTimeMillis())
        val block = VpnEntriesStore.INSTANCE.current()
        val entry = block?.entryFor(h)
        val relay = block
            ?.relayOf(h, EntryAddressPin.current()?.takeIf { it.host.equals(h, true) }?.index, null)
            ?.takeIf { entry != null && it.id != null }
        val v = if (relay != null) {
            pairKey(relay!!.id!!, entry!!.id)
        } else {
            transportKey(h)
        }
        // Nothing stored for this key means nothing to save.
        map[k]?.remove(v) ?: return
        if (map[k].isNullOrEmpty()) map.remove(k)
        save(map)
    }

    /** The last real network's key, or null if none is stored. */
    fun lastRealKey(): String? {
        try {
            val k = MmkvManager.decodeSettingsString(KEY_LAST_REAL)
            if (k != null && !k.isBlank()) return k
        } catch (_: Throwable) {
        }
        return null
    }

    /** Persists the real network whenever it changes. */
    private fun rememberReal(k: String) {
        // The in-memory copy starts null, so the first key seen after process start is always
        // written once.
        if (k != lastReal) {
            lastReal = k
            try {
                MmkvManager.encodeSettings(KEY_LAST_REAL, k)
            } catch (_: Throwable) {
            }
        }
    }
    @Volatile private var lastReal: String? = null

    fun netKey(context: Context): String? {
        return try {
            val nt = NetworkInfoUtil.getTransportType(context)
            // No transport yields no key, so markKey falls back to the held or last real key.
            if (nt == "none") return null
            // Example key: transport "MOBILE" with marker "310260" gives "MOBILE:310260"; without
            // a marker the transport alone.
            val key = NetworkInfoUtil.getMccMnc(context)?.let { "$nt:$it" } ?: nt
            // An "other" network is never recorded as the last real one.
            if (nt != "other") rememberReal(key)
            key
        } catch (e: Exception) {
            null
        }
    }

    fun netType(context: Context): String? = try {
        NetworkInfoUtil.getTransportType(context)
            .takeIf { it != "none" }
    } catch (_: Exception) {
        null
    }

    /** removeAll predicate of [load]: a network left without marks. */
    @JvmStatic fun hasEmptyValue(e: Map.Entry<String, Map<String, Long>>): Boolean = e.value.isEmpty()
}
