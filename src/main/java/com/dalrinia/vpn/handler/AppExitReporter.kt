/*
 * Keeps a small local log of uncaught JVM exceptions and, on a later start, reports earlier
 * process exits from ActivityManager to analytics. install chains a default uncaught-exception
 * handler that appends a CrashRecord to one newline-joined MMKV string and keeps the newest five.
 * reportPrevious pairs each unreported exit with a stored record by pid and a one-minute time
 * window, which adds the exception class, thread and version. A stored watermark timestamp stops
 * older exits from being sent again. reportPrevious first saves the current version, so the next
 * run can use it when an exit has no matching record.
 */
package com.dalrinia.vpn.handler

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import kotlin.math.abs

/**
 * Reports how previous processes ended (crash / native crash / ANR / low memory) to analytics.
 * Only {pid, class, thread, ts, appVersion} are stored locally; no stack trace is stored or sent.
 */
object AppExitReporter {

    private const val TAG = "AppExitReporter"
    private const val KEY_CRASHES = "app_exit.crashes_v1"
    private const val KEY_LAST_TS = "app_exit.lastReportedTs"
    private const val KEY_LAST_RUN_VERSION = "app_exit.lastRunVersion"
    private const val MAX_RECORDS = 5
    private const val MAX_PER_RUN = 5
    /**
     * Seven days is 7*24*60*60*1000 = 604,800,000 ms, and exits older than that are skipped even
     * if they were never reported.
     */
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    /** App version stored with crash records and as the last run version. */
    private const val CURRENT_VERSION = "3.0.9"

    private const val SEPARATOR = "|"
    /**
     * split with a Regex needs the pipe escaped, while encode joins with the plain character.
     */
    private const val SEPARATOR_REGEX = "\\|"

    data class CrashRecord(
        val pid: Int,
        val cls: String,
        val thread: String,
        val ts: Long,
        val version: String
    ) {
        /**
         * Fields are joined in a fixed order, for example pid 42, class
         * java.lang.IllegalStateException, thread main, ts 1000 and version 3.0.9 give
         * "42|java.lang.IllegalStateException|main|1000|3.0.9".
         */
        fun encode(): String = listOf(pid, clean(cls), clean(thread), ts, clean(version))
            .joinToString(SEPARATOR)

        /**
         * Replacing the separator and newlines keeps each record on one line with exactly five
         * fields, and each text field is cut to 120 characters.
         */
        private fun clean(s: String): String =
            s.replace(SEPARATOR, "_").replace("\n", " ").take(120)

        companion object {
            fun decode(line: String): CrashRecord? {
                // A limit of 6 lets an extra field show up as a sixth part that the size check
                // rejects, and the blank lines from lines() give one part and are dropped.
                val parts = line.split(SEPARATOR_REGEX.toRegex(), 6)
                if (parts.size != 5) return null
                val pid = parts[0].toIntOrNull() ?: return null
                val ts = parts[3].toLongOrNull() ?: return null
                return CrashRecord(pid, parts[1], parts[2], ts, parts[4])
            }
        }
    }

    /** Chains a handler that records the crash locally before delegating to the previous handler. */
    fun install() {
        // A failure while installing is only logged with the exception's simple class name, so
        // startup goes on without the handler.
        runCatching {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching {
                    val record = CrashRecord(
                        pid = android.os.Process.myPid(),
                        cls = throwable::class.java.name,
                        thread = thread.name ?: "",
                        ts = System.currentTimeMillis(),
                        version = CURRENT_VERSION
                    )
                    // Reads the stored records inside the handler, and takeLast drops the oldest
                    // when there are already five.
                    val records = (readRecords() + record).takeLast(MAX_RECORDS)
                    MmkvManager.encodeSettings(KEY_CRASHES, records.joinToString("\n") { it.encode() })
                }
                // Runs even if recording failed, so the previously installed handler still gets
                // the crash, and nothing is delegated when there was none.
                previous?.uncaughtException(thread, throwable)
            }
        }.onFailure { Log.w(TAG, "install skipped: ${it.javaClass.simpleName}") }
    }

    /** Maps an exit reason to its analytics label, or null when it is not reported. */
    internal fun code(reason: Int): String? = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
        else -> null
    }

    /** Reads the locally stored crash records. */
    internal fun readRecords(): List<CrashRecord> {
        val raw = MmkvManager.decodeSettingsString(KEY_CRASHES) ?: ""
        return raw.lines().mapNotNull { CrashRecord.decode(it) }
    }

    /** Reports only exits newer than the last reported one. */
    fun reportPrevious(context: Context) {
        // The previous run's version is read before it is overwritten and later serves as
        // appVersionAtExit when no crash record matches.
        val lastRunVersion = runCatching { MmkvManager.decodeSettingsString(KEY_LAST_RUN_VERSION) }.getOrNull()
        runCatching { MmkvManager.encodeSettings(KEY_LAST_RUN_VERSION, CURRENT_VERSION) }

        // getHistoricalProcessExitReasons needs API 30, but the version bookkeeping above runs on
        // every API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return
            val now = System.currentTimeMillis()
            val lastReportedTs = MmkvManager.decodeSettingsLong(KEY_LAST_TS, 0L)
            // Asks for at most the 16 latest exits of this package, where pid 0 means any pid.
            val unreported = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 16)
                .filter {
                    it.timestamp > lastReportedTs &&
                        now - it.timestamp < MAX_AGE_MS &&
                        code(it.reason) != null
                }
                .sortedByDescending { it.timestamp }
            if (unreported.isEmpty()) return
            // Saved before sending so these exits are not reported again.
            MmkvManager.encodeSettings(KEY_LAST_TS, unreported.first().timestamp)

            val records = readRecords()
            // The watermark is the newest filtered exit even when more than MAX_PER_RUN qualify,
            // so the older extras fall below it and are never sent.
            unreported.take(MAX_PER_RUN).forEach { info ->
                val record = records.find {
                    // A record matches on the same pid and a timestamp within 60 s, so record ts
                    // 1,000 matches an exit at 50,000 but not one at 61,000.
                    it.pid == info.pid && abs(it.ts - info.timestamp) < 60_000
                }
                // Cannot be null here because the filter kept only exits whose reason code maps to
                // a label.
                val reason = code(info.reason)!!
                // Only the Java crash reason sends the recorded class and thread, and native
                // crashes, ANRs and low-memory exits send null for both.
                val isCrash = reason == "crash"
                Asmo360AnalyticsApi.reportInteraction(
                    event = "app_exit",
                    context = Asmo360AnalyticsApi.allowlistedContext(
                        mapOf(
                            "exceptionClass" to (if (isCrash) record?.cls else null),
                            "thread" to (if (isCrash) record?.thread else null),
                            "importance" to info.importance,
                            "appVersionAtExit" to (record?.version ?: lastRunVersion),
                            "ts" to info.timestamp,
                        )
                    ),
                    reason = reason,
                )
            }
        }.onFailure { Log.w(TAG, "exit report skipped: ${it.javaClass.simpleName}") }
    }
}
