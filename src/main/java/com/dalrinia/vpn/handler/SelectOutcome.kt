package com.dalrinia.vpn.handler

/** Result of a select request for a node. */
sealed class SelectOutcome {
    data class Accepted(val needsReconnect: Boolean) : SelectOutcome()
    data class Refused(val code: String) : SelectOutcome()             // refusal with its code
    /**
     * Unlike Refused, this carries no refusal code.
     */
    object Unreachable : SelectOutcome()
}
