package app.core

import kotlinx.coroutines.delay

/**
 * The traffic check on a fresh tunnel ([TunnelWatchers.measureTraffic]). The inbound [counter] is
 * watched for [warmupMs]: [threshold] bytes make the tunnel USABLE. Without them the node itself is
 * probed (up to twice while the answer is inconclusive): a node that answers the CONNECT, whatever
 * the status, while the tunnel stayed empty gives NO_TRAFFIC; a node that never answers gives
 * NO_RESPONSE. [before] turning false (the watchers ended) makes the check DROPPED.
 */
object TrafficCheckPass {
    suspend fun measure(
        clock: () -> Long,
        counter: () -> Long?,
        threshold: Long,
        before: () -> Boolean,
        warmupMs: Long,
        probe: suspend () -> TunnelCheckResult,
    ): TrafficCheckResult {
        val start = clock()
        val base = counter() ?: 0L
        fun result(outcome: CheckStatus, by: String?, tries: Int) =
            TrafficCheckResult(outcome, by, tries, clock() - start, null, null, warmupMs / 1000L, null)
        while (clock() - start < warmupMs) {
            if (!before()) return result(CheckStatus.DROPPED, null, 0)
            val now = counter()
            if (now != null && now - base >= threshold) return result(CheckStatus.USABLE, "counter", 0)
            delay(500L)
        }
        var tries = 0
        while (tries < 2) {
            if (!before()) return result(CheckStatus.DROPPED, null, tries)
            tries++
            val check = probe()
            if (check.verdict != TunnelVerdict.INCONCLUSIVE) return result(CheckStatus.NO_TRAFFIC, "probe", tries)
        }
        return result(CheckStatus.NO_RESPONSE, "probe", tries)
    }
}
