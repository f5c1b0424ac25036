/*
 * Decides whether the backend is reachable: after waiting for a network route it pings candidate
 * hosts in order through a pinned client, logs the outcome and sends it to the auth preflight
 * report.
 */
package app.core

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Проверка доступности бэкенда: ждёт маршрут до 1500 мс, затем опрашивает
 * кандидатов с таймаутом 8000 мс.
 */
internal class RestrictedAreaProbe(
    private val context: Context,
    private val key: String,
) {
    suspend fun probe(): DirectProbeResult {
        // Ждём маршрут до 1500 мс, проверяя каждые 150 мс.
        val routeDeadline = System.currentTimeMillis() + 1500L
        while (!RestrictedAreaInit.hasRoute(context) &&
               System.currentTimeMillis() < routeDeadline) {
            delay(150)
        }
        // The loop ends on either a route or the deadline; this check tells the two apart.
        if (!RestrictedAreaInit.hasRoute(context)) {
            Log.w("RestrictedAreaInit", "probeBackend: no route after 1500ms — NO_NETWORK")
            RestrictedAreaInit.reportAuthPreflight(key, "no_network")
            return DirectProbeResult.NO_NETWORK
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(8000L, TimeUnit.MILLISECONDS)
            .readTimeout   (8000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .dns(PinnedDns(Dns.SYSTEM, 6))
            .addNetworkInterceptor(CertificatePinInterceptor.INSTANCE)
            .build()
        val candidates = ApiHostFailoverInterceptor.candidateHosts(ApiHostFailoverInterceptor.INSTANCE) as List<String>
        val pollDeadline = System.currentTimeMillis() + 8000L
        // Hosts share one 8000 ms budget: each call's timeout is set to what is left, so a first
        // host failing after 6000 ms leaves the next at most 2000 ms. Because execute blocks, that
        // per-call timeout, not withTimeoutOrNull, is what bounds each request.
        val ok = withTimeoutOrNull(8000L) {
            // The first candidate whose ping answers at all (any 2xx–4xx reply).
            candidates.firstOrNull { host ->
                runCatching {
                    val left = pollDeadline - System.currentTimeMillis()
                    if (left <= 0L) return@runCatching false
                    val call = client.newCall(Request.Builder().url(ApiEndpoints.hostUrl("https://$host/api/mobile/ping")).build())
                    call.timeout().timeout(left, TimeUnit.MILLISECONDS)
                    // runCatching turns any failure, a timeout included, into false, so the next
                    // host is tried.
                    call.execute().use { it.code in 200..499 }
                }.getOrDefault(false)
            }
        }
        val result = when {
            ok != null -> DirectProbeResult.REACHABLE
            // With no answer, a route lost during polling is reported as NO_NETWORK rather than
            // UNREACHABLE.
            !RestrictedAreaInit.hasRoute(context) -> DirectProbeResult.NO_NETWORK
            else -> DirectProbeResult.UNREACHABLE
        }
        Log.w("RestrictedAreaInit", "probeBackend($key): $result")
        RestrictedAreaInit.reportAuthPreflight(key, result.name.lowercase())
        return result
    }

}
