/*
 * Email login over the shared ApiService client, forwarding the optional bearer token and the
 * merge flag.
 */
package com.dalrinia.vpn.subscription

internal suspend fun loginWithEmailRequest(email: String, password: String, bearerToken: String?, confirmMerge: Boolean): AuthResponse = ApiService.executeLoginWithEmail(ApiService.client, email, password, bearerToken, confirmMerge)
