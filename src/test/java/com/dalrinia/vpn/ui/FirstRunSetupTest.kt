package com.dalrinia.vpn.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.goOnline
import com.dalrinia.vpn.setAndroidId
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The user agrees on the VPN disclosure that [host] opened for a result: Android's VPN dialog is
 * accepted (from then on VpnService.prepare needs no dialog) and notifications are allowed; the
 * gate's result goes back to [host].
 */
internal fun agreeOnConsentGate(host: Activity, gateIntent: Intent, shown: (Activity) -> Unit = {}) {
    val gate = Robolectric.buildActivity(VpnConsentGateActivity::class.java, gateIntent).setup().get()
    shown(gate)
    gate.btnAgree.performClick()
    shadowOf(gate).nextStartedActivityForResult?.let {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(gate).receiveResult(it.intent, Activity.RESULT_OK, null)
    }
    shadowOf(gate).lastRequestedPermission?.let {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        gate.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }
    assertTrue(gate.isFinishing)
    while (shadowOf(gate).nextStartedActivity != null) Unit // Android's dialogs, answered above
    shadowOf(host).receiveResult(gateIntent, shadowOf(gate).resultCode, shadowOf(gate).resultIntent)
}

@RunWith(RobolectricTestRunner::class)
class FirstRunSetupTest {
    @After fun forgetVpnConsent() = ShadowVpnService.setPrepareResult(Intent())

    @Test
    fun freshInstallGoesThroughOnboardingAndSetupToMainSignedInAsDevice() {
        TestBackend.backend
        setAndroidId("a1b2c3d4e5f60718")
        goOnline()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        onboarding.binding.firstButton.performClick()
        onboarding.binding.secondButton.performClick()
        val toSetup = shadowOf(onboarding).nextStartedActivity
        assertEquals(InitSetupActivity::class.java.name, toSetup.component?.className)
        val setup = Robolectric.buildActivity(InitSetupActivity::class.java, toSetup).setup().get()
        var gate: Intent? = null
        awaitMain { gate = shadowOf(setup).nextStartedActivityForResult?.intent; gate != null }
        agreeOnConsentGate(setup, gate!!)
        var toMain: Intent? = null
        awaitMain(30_000) { toMain = shadowOf(setup).nextStartedActivity; toMain != null }
        assertEquals(SimpleConnectActivity::class.java.name, toMain!!.component?.className)
        assertTrue(MmkvManager.hasCompletedInitSetup())
        assertEquals("free", runBlocking { ApiService.getDetailedStatus(SecureAuthStore.getToken()!!) }.type)
        assertTrue(MmkvManager.decodeServerList().isNotEmpty())
        Robolectric.buildActivity(SimpleConnectActivity::class.java, toMain).setup()
    }
}
