/*
 * Fetches the VPN config over the default client, tagging the request with currentVia().
 */
package com.dalrinia.vpn.subscription

internal suspend fun ApiService.getVpnConfig(token: String, trigger: String? = null): VpnConfigResponse {
    return executeGetVpnConfig(client, token, trigger, currentVia())
}
