package app.core

import com.dalrinia.vpn.handler.Asmo360AnalyticsApi

internal fun reportCritical(key: String, reason: String, error: String?, details: Map<String, Any?>?) {
    // Reporting failures are swallowed so callers never see them.
    runCatching { Asmo360AnalyticsApi.reportCritical(key, reason, error, extra = details) }
}

/** Sends one critical event through [reportCritical]; [kind] tells the reporting sites apart. */
class CriticalReporter(@JvmField val kind: Int) {
    fun report(key: String, reason: String, error: String?, details: Map<String, Any?>?) = reportCritical(key, reason, error, details)
}
