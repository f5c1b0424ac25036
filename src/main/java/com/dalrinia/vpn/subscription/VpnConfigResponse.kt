/*
 * Carries a VPN config reply: success flag, optional subscription URL, peer, assignment and
 * policy, with entries left as unparsed JSON.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.JsonElement

data class VpnConfigResponse(
    val success: Boolean,
    val subscriptionUrl: String?,
    val peer: PeerInfo?,
    val hideFree: Boolean = false,
    val locationChanged: LocationChanged? = null,
    val assignment: VpnAssignmentState? = null,
    val policy: ClientPolicyDto? = null,
    val entries: JsonElement? = null
)
