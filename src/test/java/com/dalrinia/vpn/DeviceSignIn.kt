package com.dalrinia.vpn

import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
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

/**
 * A device signed in at the backend stand-in the way the app's start does it. MMKV and the auth store
 * outlive a test in this JVM, so after each test the install is fresh again (onboarding unseen, no
 * account, no servers), and later tests' background refreshes find no stale subscription.
 */
class SignedInDevice : ExternalResource() {
    /**
     * With onboarding and setup done and a validated network, SplashActivity authenticates the device
     * (ANDROID_ID) and imports its servers. Returns the token the app stored.
     */
    fun signIn(): String {
        TestBackend.backend
        val app = RuntimeEnvironment.getApplication()
        SecureAuthStore.ensureInitialized(app)
        SecureAuthStore.clear()
        setAndroidId("dev" + System.nanoTime())
        goOnline()
        MmkvManager.setHasSeenOnboarding(true)
        MmkvManager.setHasCompletedInitSetup(true)
        val before = MmkvManager.decodeSubscriptions().size
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        awaitMain(30_000) { SecureAuthStore.getToken() != null && MmkvManager.decodeSubscriptions().size > before && MmkvManager.decodeServerList().isNotEmpty() }
        return SecureAuthStore.getToken()!!
    }

    override fun after() {
        MmkvManager.decodeSubscriptions().forEach { MmkvManager.removeSubscription(it.first) }
        MmkvManager.removeAllServer()
        MmkvManager.setHasSeenOnboarding(false)
        MmkvManager.setHasCompletedInitSetup(false)
        SecureAuthStore.clear()
    }
}
