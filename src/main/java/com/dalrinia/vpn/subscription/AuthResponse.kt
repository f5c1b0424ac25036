/*
 * Carries the result of an authentication call: the token, user, mobile and web subscription,
 * trial flags and an optional VPN config.
 */
package com.dalrinia.vpn.subscription

/**
 * Implements ApiResponse, so success overrides that interface's property.
 */
data class AuthResponse(
    override val success: Boolean,
    val token: String?,
    val user: UserInfo?,
    val subscription: MobileSubscription?,
    val webSubscription: WebSubscription?,
    val hasActiveSubscription: Boolean,
    val needsTrial: Boolean,
    val isNewUser: Boolean,
    val trial: TrialInfo?,
    /**
     * VPN config returned with the auth response, if any.
     */
    val vpnConfig: VpnConfigInfo? = null,
) : com.dalrinia.transport.dto.ApiResponse<UserLoginResponse.UserData>
