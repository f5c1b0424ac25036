package com.dalrinia.vpn

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * A fresh install signs in as a new device, as setup does (ApiService.authDevice, then the auth
 * response into SubscriptionManager). The auth store outlives one test's app, so it starts empty:
 * otherwise authDevice would name the earlier test's account as this device's existing user.
 */
fun signInNewDevice(): AuthResponse {
    SecureAuthStore.clear()
    val auth = runBlocking { ApiService.authDevice("device-" + System.nanoTime()) }
    SubscriptionManager.getInstance(RuntimeEnvironment.getApplication()).onAuthResponseReceived(auth)
    return auth
}
