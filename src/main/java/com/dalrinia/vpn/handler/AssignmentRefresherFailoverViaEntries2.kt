/*
 * Fetches the network policy from ApiService and wraps any thrown exception in a failed Result
 * instead of propagating it.
 */
package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.NetworkPolicyResponse
import com.dalrinia.vpn.subscription.getNetworkPolicy

internal object AssignmentRefresherFailoverViaEntries2 {
    suspend fun get(): Result<NetworkPolicyResponse> = runCatching { ApiService.getNetworkPolicy() }
}
