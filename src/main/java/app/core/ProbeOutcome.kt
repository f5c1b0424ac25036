package app.core

/** Result of one probe through a proxy node; both parts are null when the probe never ran. */
data class ProbeOutcome(val verdict: ProbeVerdict?, val received: Long?)
