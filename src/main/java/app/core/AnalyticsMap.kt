package app.core

/** Builds one nested parameter map of an analytics event. */
class AnalyticsMap {
    private val map = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?): AnalyticsMap = apply { map[key] = value }

    fun build(): Map<String, Any?> = LinkedHashMap(map)
}
