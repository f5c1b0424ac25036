package com.dalrinia.vpn.handler

import kotlin.random.Random

/** Retry-spacing helpers. */
object RetryJitter {
    const val QUICK_BASE_MS = 500L
    const val QUICK_EXTRA_MAX_MS = 2_000L
    const val SPREAD = 0.3

    /** Quick attempts are spread across [0.5s, 2.5s]. */
    fun quick(random: Random = Random.Default): Long {
        // The +1 makes 2,500 ms reachable if the bound is exclusive.
        return QUICK_BASE_MS + random.nextLong(QUICK_EXTRA_MAX_MS + 1)
    }

    /** Spreads a session backoff by ±30%. */
    fun session(
        backoffMs: Long,
        random: Random = Random.Default,
    ): Long {
        // A 10,000 ms backoff gives a spread of 3,000, so 7,000–13,000 ms.
        val spread = (backoffMs * SPREAD).toLong()
        return backoffMs - spread + random.nextLong(spread * 2 + 1)
    }
}
