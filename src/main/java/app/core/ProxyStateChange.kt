package app.core

/**
 * Bucket update for ApiProxyRouteStats, chosen by kind: 0 counts one request on route
 * (a ROUTE_KEYS name; null counts as "none").
 */
internal class ProxyStateChange(private val route: String?, private val kind: Int) :
    (ApiProxyRouteStats.Bucket?) -> ApiProxyRouteStats.Bucket {
    override fun invoke(bucket: ApiProxyRouteStats.Bucket?): ApiProxyRouteStats.Bucket {
        val b = bucket ?: ApiProxyRouteStats.Bucket("", emptyMap())
        val key = route ?: "none"
        return b.copy(counts = b.counts + (key to (b.counts[key] ?: 0L) + 1L))
    }
}
