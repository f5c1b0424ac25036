/*
 * Signs in by email through ApiService, passing false as the last argument.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService

internal suspend fun loginCoroutine(email: String, password: String, deviceId: String) = ApiService.loginWithEmail(email, password, deviceId, false)
