package app.core

import com.dalrinia.vpn.handler.MmkvManager

/**
 * Per-device daily counter of the route that carried proxied API traffic.
 * Stored as one JSON-encoded MMKV bucket keyed by the UTC day: when the day rolls
 * over, the closing day's counts are reported once as `api_proxy_route_daily`
 * via Asmo360AnalyticsApi.
 */
internal object ApiProxyRouteStats {

    data class Bucket(val day: String, val counts: Map<String, Long>)

    /** Route keys, in a fixed order. */
    @JvmField val routeKeys = listOf(
        "personal", "k3", "k3_gate", "k3_human_stuck",
        "k3_no_personal", "none", "proxy_retry"
    )

    private fun formatDay(millis: Long): String {
        /**
         * A new formatter per call, since SimpleDateFormat is not thread-safe; in UTC, millis 0
         * gives "1970-01-01".
         */
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date(millis))
    }

    private fun load(): Bucket? {
        // Nothing stored yields null, which rollOverBucket treats as a fresh day.
        val raw = MmkvManager.decodeSettingsString("api_proxy_route_bucket") ?: return null
        val json = org.json.JSONObject(raw)
        // Only known route keys are read, so unknown stored keys are dropped and absent keys stay
        // absent rather than zero.
        val counts = routeKeys.filter { json.has(it) }.associateWith { json.getLong(it) }
        return Bucket(json.getString("day"), counts)
    }

    private fun save(bucket: Bucket) {
        val json = org.json.JSONObject().put("day", bucket.day)
        bucket.counts.forEach { (k, v) -> json.put(k, v) }
        MmkvManager.encodeSettings("api_proxy_route_bucket", json.toString())
    }

    /** Day rollover without increment. If the loaded bucket belongs to another day,
     *  a fresh bucket is returned together with the closing one, unless the closing
     *  one holds no non-zero count. */
    internal fun rollOverBucket(loaded: Bucket?, today: String): Pair<Bucket, Bucket?> =
        when {
            loaded == null -> Bucket(today, emptyMap()) to null
            loaded.day == today -> loaded to null
            else -> Bucket(today, emptyMap()) to loaded.takeIf { it.counts.values.any { v -> v != 0L } }
        }

    /** Closing bucket — day plus all non-zero route counters — for the daily event. */
    private fun Bucket.toMap(): Map<String, Any> =
        buildMap {
            put("day", day)
            // Zero counters are left out of the event.
            counts.forEach { (k, v) -> if (v != 0L) put(k, v) }
        }

    /**
     * Keeps load, update and save together, so concurrent callers in this process cannot lose
     * increments.
     */
    val instance: ApiProxyRouteStats get() = this

    /** For the Java callers, whose updates take and give the class's compiled form, app.core.Bucket. */
    @Suppress("UNCHECKED_CAST")
    fun record(update: (app.core.Bucket?) -> app.core.Bucket) =
        updateBucket { b -> update(b?.let { app.core.Bucket(it.day, it.counts) }).let { Bucket(it.day, it.counts as Map<String, Long>) } }

    @Synchronized
    fun updateBucket(update: (Bucket?) -> Bucket) {
        try {
            val (bucket, finished) = rollOverBucket(load(), formatDay(System.currentTimeMillis()))
            // rollOverBucket always returns a bucket, so update never receives null here.
            val updated = update(bucket)
            // Saved before reporting; if the report throws, the closing bucket has already been
            // replaced and is not sent again.
            save(updated)

            // report-on-rollover: the first call of a new day sends the closing bucket.
            if (finished != null) {
                com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportCritical(
                    "api_proxy_route_daily",
                    extra = finished.toMap()
                )
            }
        } catch (e: Exception) {
            // Stats failures are only logged.
            android.util.Log.w("ApiProxyRouteStats", "stats update failed: ${e.message}")
        }
    }
}
