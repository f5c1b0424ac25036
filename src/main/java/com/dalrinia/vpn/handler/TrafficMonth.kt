/*
 * Turns backend daily entries into a fixed window of DAYS values with dates and byte counts, then
 * derives totals, an average, the peak day, a chart grid step and display strings from that
 * window. Missing or negative numbers become zero, and a short history is padded with zero-byte
 * days.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.DailyTrafficDay
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Daily traffic history: normalizes backend entries into a fixed number of days and formats
 * the values for display.
 */
object TrafficMonth {

    /** Number of days that [days] always returns, independent of the backend response length. */
    const val DAYS = 30

    data class Day(
        val date: LocalDate?,
        val bytes: Long,
    )

    private const val GIB = 1024.0 * 1024.0 * 1024.0
    private val STEPS_GB = listOf(1, 2, 5, 10, 20, 50, 100, 200, 500)
    val LABEL_INDICES: List<Int> = listOf(1, 8, 15, 22)

    fun days(entries: List<DailyTrafficDay>?): List<Day> {
        val source = entries.orEmpty()
        val parsed = source.map { entry ->
            val bytes = num(entry.totalBytes)
                ?: ((num(entry.rxBytes) ?: 0L) + (num(entry.txBytes) ?: 0L))
            Day(
                date = try {
                    // An unparseable date becomes null instead of failing the whole list.
                    entry.date?.let(LocalDate::parse)
                } catch (_: Exception) {
                    null
                },
                bytes = bytes.coerceAtLeast(0L),
            )
        }

        val newest = parsed.take(DAYS)
        if (newest.size == DAYS) return newest

        // Padding dates run up to the day before the first entry. For example, 28 entries get zero
        // days at anchor−2 and anchor−1; with no entries the anchor is tomorrow, so the 30 padding
        // days end today.
        val anchor = newest.firstOrNull()?.date ?: LocalDate.now().plusDays(1)
        val padding = (DAYS - newest.size downTo 1).map { age ->
            Day(anchor.minusDays(age.toLong()), 0L)
        }
        return padding + newest
    }

    fun sum(days: List<Day>): Long = days.sumOf(Day::bytes)

    /**
     * Divides by DAYS rather than by the list size, so padded zero days lower the average; integer
     * division truncates.
     */
    fun average(days: List<Day>): Long = sum(days) / DAYS

    fun maxDay(days: List<Day>): Day? = days.maxByOrNull(Day::bytes)?.takeIf { it.bytes > 0L }

    fun gridStepGb(days: List<Day>): Int {
        val peakGb = (maxDay(days)?.bytes ?: 0L).toDouble() / GIB
        // Picks the smallest step whose two grid lines cover the peak plus 10%. For a 4 GiB peak
        // the target is 4.4: 2×2=4 is too small and 5×2=10 fits, so 5. An empty history gives 1.
        return STEPS_GB.firstOrNull { it * 2.0 >= peakGb * 1.1 } ?: STEPS_GB.last()
    }

    fun isEmpty(days: List<Day>): Boolean = days.all { it.bytes == 0L }

    fun todayGb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes.toDouble() / GIB)

    fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824 -> String.format(Locale.US, "%.2f GB", bytes.toDouble() / GIB)
        bytes >= 1_048_576 -> String.format(Locale.US, "%.2f MB", bytes.toDouble() / (1024.0 * 1024.0))
        bytes >= 1024 -> String.format(Locale.US, "%.2f KB", bytes.toDouble() / 1024.0)
        else -> "$bytes B"
    }

    fun shortDate(date: LocalDate, locale: Locale): String =
        DateTimeFormatter.ofPattern("d MMM", locale)
            .format(date)
            .replace(".", "")
            .trim()

    private fun num(value: String?): Long? {
        val decimal = value
            ?.trim()
            ?.toBigDecimalOrNull()
            ?: return null

        // Negatives clamp to 0, values above Long.MAX_VALUE clamp to it, and toLong drops any
        // fraction.
        if (decimal.signum() < 0) return 0L
        return decimal.min(BigDecimal(Long.MAX_VALUE)).toLong()
    }
}
