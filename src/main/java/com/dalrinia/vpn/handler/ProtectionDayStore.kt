/*
 * Keeps per-day counts of blocked ads, trackers and adult content, stored as one string under KEY
 * through MmkvManager. record loads and decodes the stored map, adds to today's counter, prunes it
 * to the retention window and saves it back. @Synchronized makes each of these read-modify-write
 * cycles run one at a time on this object. toRequestDays turns the same map into ProtectionDay
 * entries, newest first. Keys are ISO date strings, so sorting the strings also sorts the dates.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.ProtectionDay
import java.time.LocalDate

object ProtectionDayStore {
    const val KEY = "protection_days_v1"

    const val KEEP_DAYS = 8

    data class Counts(val ads: Long = 0L, val trackers: Long = 0L, val adult: Long = 0L) {
        fun plus(kind: ProtectionKind, n: Long = 1L): Counts = when (kind) {
            ProtectionKind.ADS -> copy(ads = ads + n)
            ProtectionKind.TRACKERS -> copy(trackers = trackers + n)
            ProtectionKind.ADULT -> copy(adult = adult + n)
        }
    }

    /**
     * Records are "YYYY-MM-DD:ads:trackers:adult" joined by ';'. A malformed record is skipped
     * rather than failing the whole load. If a date appears twice, toMap keeps the later record.
     */
    fun decode(raw: String?): Map<String, Counts> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split(';')
            .mapNotNull { record ->
                val parts = record.split(':')
                val date = parts.getOrNull(0)
                if (parts.size != 4 || date == null) return@mapNotNull null
                if (runCatching { LocalDate.parse(date) }.isFailure) return@mapNotNull null
                // Every count must be a non-negative number, otherwise the whole record is dropped.
                val counts = parts.drop(1).mapNotNull { it.toLongOrNull()?.takeIf { n -> n >= 0 } }
                // mapNotNull drops any invalid number, so fewer than three values means at least
                // one count was rejected.
                if (counts.size != 3) return@mapNotNull null
                date to Counts(ads = counts[0], trackers = counts[1], adult = counts[2])
            }
            .toMap()
    }

    /**
     * Descending string order puts the newest day first.
     */
    fun encode(days: Map<String, Counts>): String = days.entries
        .sortedByDescending { it.key }
        .joinToString(";") { (day, n) -> "$day:${n.ads}:${n.trackers}:${n.adult}" }

    // Keeps the last KEEP_DAYS days, allowing one day ahead for clock skew.
    fun prune(days: Map<String, Counts>, today: LocalDate): Map<String, Counts> {
        // With KEEP_DAYS = 8, oldest is today minus 7. The window is therefore eight days up to
        // today, plus tomorrow.
        val oldest = today.minusDays(KEEP_DAYS.toLong() - 1)
        val latest = today.plusDays(1)
        return days.filterKeys {
            // Keys from decode and add are valid ISO dates, so this parse does not throw on them.
            val day = LocalDate.parse(it)
            !day.isBefore(oldest) && !day.isAfter(latest)
        }
    }

    /**
     * Adds n to today's counter for this kind, starting from zero Counts if the day is absent, and
     * then prunes.
     */
    fun add(days: Map<String, Counts>, today: LocalDate, kind: ProtectionKind, n: Long = 1): Map<String, Counts> =
        prune(days.toMutableMap().also { it[today.toString()] = (it[today.toString()] ?: Counts()).plus(kind, n) }, today)

    @Synchronized
    fun record(kind: ProtectionKind, today: LocalDate = LocalDate.now(), n: Long = 1) =
        save(add(load(), today, kind, n))

    private fun save(days: Map<String, Counts>) = MmkvManager.encodeSettings(KEY, encode(days))

    /**
     * Prunes again against the given today, because a stored map may be older than the current
     * date. Days with zero total are left out.
     */
    fun toRequestDays(days: Map<String, Counts>, today: LocalDate): List<ProtectionDay> =
        prune(days, today).entries.sortedByDescending { it.key }
            .filter { it.value.ads + it.value.trackers + it.value.adult > 0 }
            .map { (day, n) -> ProtectionDay(day, n.ads, n.trackers, n.adult) }

    // Maps the sinkhole address returned by the blocking resolver to the kind of block.
    fun kindForAnswer(value: String?): ProtectionKind? {
        // Whitespace around the answer is ignored, and a null answer yields null.
        val ip = value?.trim() ?: return null
        return when (ip) {
            "0.0.0.1" -> ProtectionKind.ADS
            "0.0.0.2" -> ProtectionKind.TRACKERS
            "0.0.0.3" -> ProtectionKind.ADULT
            else -> null
        }
    }

    fun load(): Map<String, Counts> = decode(MmkvManager.decodeSettingsString(KEY))
}
