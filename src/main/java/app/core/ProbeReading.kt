package app.core

/** A download probe through a node: how it answered and how many body bytes arrived. */
data class ProbeReading(val verdict: ProbeVerdict, val received: Long)
