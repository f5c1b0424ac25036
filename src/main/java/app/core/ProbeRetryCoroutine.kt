/*
 * Runs a probe repeatedly within a ten-second budget. It records the first accepted result and the
 * latest rejected one in shared atomic references; other coroutines read these along with the
 * attempt count and the progress timestamp the probe sets through its callback.
 */
package app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

private const val TRY_TIME = 10_000L
private const val POLL_MS = 250L

/**
 * Repeats the probe until one result is accepted or the time budget
 * measured from [startTime] runs out. Rejected results are kept in [errorRef].
 */
class ProbeRetryCoroutine(
    private val clock: () -> Long,
    private val startTime: Long,
    private val attempts: AtomicInteger,
    private val probeFn: suspend (timeoutMs: Long, markProgress: () -> Unit) -> ProbeOutcome,
    private val resultRef: AtomicReference<ProbeOutcome>,
    private val errorRef: AtomicReference<ProbeOutcome>,
    private val counter: AtomicLong,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            val elapsed = clock() - startTime
            // Each probe gets the remaining budget as its timeout. With startTime 0 and the clock
            // at 9,800, the probe gets 200 ms; at 10,000 the loop ends.
            val remaining = TRY_TIME - elapsed
            if (remaining <= 0) return

            attempts.incrementAndGet()
            val result = try {
                probeFn(remaining) { counter.set(clock()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ProbeOutcome(null, null)
            }
            if (result.value != null) {
                // A null accepted flag counts as acceptance. Only an explicit false is stored as
                // an error, and probing continues.
                if (result.accepted != false) {
                    resultRef.set(result)
                    return
                }
                errorRef.set(result)
            }
            kotlinx.coroutines.delay(POLL_MS)
        }
    }
}
