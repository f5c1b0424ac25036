package app.core

/** One probe attempt: what it got ([value], null when nothing) and whether that is accepted (null counts as yes). */
data class ProbeOutcome(val value: Any?, val accepted: Boolean?)
