package com.dalrinia.vpn.handler

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate

/**
 * Turns protection payloads (JSON) into day counters and the stored
 * filter-active flag.
 *
 * Kill switch: when ProtectionSync.enabledInBuild is off, handle() records
 * nothing.
 */
object ProtectionEvents {
    private const val TAG = "ProtectionEvents"

    /** MMKV key for the filter_state enable flag. */
    const val KEY_FILTER_ACTIVE = "protection_filter_active"

    sealed class Event {
        data class Counts(val b: Blocked) : Event()
        data class FilterState(val active: Boolean) : Event()
    }

    data class Blocked(val ads: Long, val trackers: Long, val adult: Long)

    // Upper bound for a single count; larger values are clamped.
    private const val CAP = 1_000_000L

    /** Parses one payload; malformed or unknown => null. No I/O. */
    fun parse(json: String?): Event? {
        if (json == null) return null
        return try {
            // A JSON array or primitive throws here and is caught below as null.
            val obj = JsonParser.parseString(json).asJsonObject
            when (obj.parseString("type")) {
                "blocked" -> {
                    // Each field is already within 0..CAP, so the sum is at most 3,000,000 and
                    // cannot overflow. It is positive only when some field is.
                    val b = Blocked(
                        ads = obj.parseLong("ads"),
                        trackers = obj.parseLong("trackers"),
                        adult = obj.parseLong("adult"),
                    )
                    // All counts zero: nothing to record.
                    if (b.ads + b.trackers + b.adult > 0L) Event.Counts(b) else null
                }
                "filter_state" -> obj.get("active")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asBoolean
                    ?.let { Event.FilterState(it) }
                else -> null // no discriminator / unknown type => dropped
            }
        } catch (e: Exception) {
            // Malformed payload: counters untouched, never a crash.
            null
        }
    }

    /**
     * Records one payload. Disabled build / unparseable => no-op. Counts
     * record only positive fields; filter_state stores the enable flag.
     */
    fun handle(json: String?, today: LocalDate = LocalDate.now()) {
        // Checked before parsing, so a disabled build does no work.
        if (!ProtectionSync.enabledInBuild) return
        when (val event = parse(json)) {
            is Event.Counts -> {
                // Zero fields are skipped, so only kinds that blocked something get recorded.
                if (event.b.ads > 0) ProtectionDayStore.record(ProtectionKind.ADS, today, event.b.ads)
                if (event.b.trackers > 0) ProtectionDayStore.record(ProtectionKind.TRACKERS, today, event.b.trackers)
                if (event.b.adult > 0) ProtectionDayStore.record(ProtectionKind.ADULT, today, event.b.adult)
            }
            is Event.FilterState -> MmkvManager.encodeSettings(KEY_FILTER_ACTIVE, event.active)
            null -> Unit
        }
    }

    /**
     * An unset key or a failed read counts as active.
     */
    fun filterActive(): Boolean = runCatching {
        MmkvManager.decodeSettingsBool(KEY_FILTER_ACTIVE, true)
    }.getOrDefault(true)

    // --- Lenient field access ------------------------------------------

    private fun JsonObject.parseString(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Missing or non-primitive fields read as 0, then values are clamped to 0..CAP, so -5 becomes
     * 0 and 2,000,000 becomes 1,000,000. A non-numeric string makes asLong throw, which drops the
     * whole payload in parse.
     */
    private fun JsonObject.parseLong(key: String): Long =
        (get(key)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L).coerceIn(0L, CAP)
}
