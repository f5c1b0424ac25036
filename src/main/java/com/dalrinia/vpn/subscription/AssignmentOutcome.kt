/*
 * Outcome of a VPN assignment with three cases; only Ok carries a response body.
 */
package com.dalrinia.vpn.subscription

sealed class AssignmentOutcome {
    data class Ok(val body: VpnAssignmentResponse) : AssignmentOutcome()
    object NotAvailable : AssignmentOutcome()
    object Failed : AssignmentOutcome()
}
