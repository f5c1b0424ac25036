/*
 * Result of a lists request: an answer, an HTTP code with reason, or failure.
 */
package com.dalrinia.vpn.handler

sealed class NetListsOutcome {
    data class Ok(val answer: VpnNetLists.Answer) : NetListsOutcome()
    data class Http(val code: Int, val reason: String) : NetListsOutcome()
    object Failed : NetListsOutcome()
}
