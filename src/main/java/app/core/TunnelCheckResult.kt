package app.core

/** Outcome of a CONNECT through a node, with the time it took (0 when inconclusive). */
data class TunnelCheckResult(val verdict: TunnelVerdict, val ms: Long)
