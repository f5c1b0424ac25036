package com.dalrinia.vpn.ui

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import app.core.LimitReachedState
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.lifecycle.LifecycleScreenActivity
import com.dalrinia.vpn.TunStandIn
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.runRequestedVpnService
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.connect.ConnectButtonView
import com.dalrinia.vpn.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.setDebugAccountState
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @After fun forget() = freshInstall()

    @Test
    fun connectButtonBringsTheTunnelUpAndDown() {
        signedInDevice()
        val host = homeScreen()
        val vm = MainViewModel.instance!!
        val button = host.findViewById<ConnectButtonView>(R.id.connectButton)
        button.performClick()
        // First connect: the VPN disclosure gate opens; Agree finishes it with RESULT_OK.
        val gate = shadowOf(host).nextStartedActivityForResult
        assertEquals(VpnConsentGateActivity::class.java.name, gate.intent.component?.className)
        val consent = Robolectric.buildActivity(VpnConsentGateActivity::class.java, gate.intent).setup().get()
        consent.btnAgree.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(consent).resultCode)
        shadowOf(host).receiveResult(gate.intent, Activity.RESULT_OK, null)
        val service = runRequestedVpnService()
        awaitMain(20_000) { vm.connectionState.value == "connected" }
        val server = MmkvManager.decodeServerConfig(MmkvManager.selectServer!!)!!
        assertEquals(server.remarks, TrustTunnelServiceManager.runningServerName)
        awaitMain { button.statusText.text == host.getString(R.string.status_connected) }
        // With the tunnel up the app asks the API through the VPN node: the first connect opens the screen the backend picks.
        var screen: android.content.Intent? = null
        awaitMain(20_000) { screen = shadowOf(host).nextStartedActivity?.takeIf { it.component?.className == LifecycleScreenActivity::class.java.name }; screen != null }
        assertEquals("first_paywall", screen!!.getStringExtra(LifecycleScreenActivity.EXTRA_SCREEN_ID))
        assertTrue(Robolectric.buildActivity(LifecycleScreenActivity::class.java, screen).setup().get().window.decorView.showsText("You are connected"))

        button.performClick()
        awaitMain(20_000) { vm.connectionState.value == "disconnected" }
        assertFalse(TrustTunnelServiceManager.isRunning())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** When Android gives the service no tun, it reports the failure and stops instead of running the core without one. */
    @Test
    fun noTunStopsTheServiceInsteadOfConnecting() {
        signedInDevice()
        val host = homeScreen()
        host.findViewById<ConnectButtonView>(R.id.connectButton).performClick()
        val gate = shadowOf(host).nextStartedActivityForResult
        Robolectric.buildActivity(VpnConsentGateActivity::class.java, gate.intent).setup().get().btnAgree.performClick()
        shadowOf(host).receiveResult(gate.intent, Activity.RESULT_OK, null)
        TunStandIn.refused = true
        try {
            val service = runRequestedVpnService()
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertFalse(TrustTunnelServiceManager.isRunning())
        } finally {
            TunStandIn.refused = false
        }
    }

    @Test
    fun spentDailyLimitShowsTheLimitDialogInsteadOfConnecting() {
        val app = RuntimeEnvironment.getApplication()
        signedInDevice()
        runBlocking { ApiService.setDebugAccountState("free", null, null, null, 500, SecureAuthStore.getToken()!!) }
        // The home screen learns the plan's state from the backend; opened again, its button shows the limit.
        homeScreen().finish()
        awaitMain(20_000) { MmkvManager.isLimitExhaustedCached() }
        val host = homeScreen()
        val button = host.findViewById<ConnectButtonView>(R.id.connectButton)
        awaitMain { button.state is LimitReachedState }
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(host.getString(R.string.limit_reached_dialog_title), dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        awaitMain { true }
        assertNull(shadowOf(app).nextStartedService)
    }
}

/** The app's main tab (VpnFragment) in a plain host. */
internal fun homeScreen(): AppCompatActivity {
    val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    host.supportFragmentManager.beginTransaction().add(android.R.id.content, VpnFragment()).commitNow()
    return host
}
