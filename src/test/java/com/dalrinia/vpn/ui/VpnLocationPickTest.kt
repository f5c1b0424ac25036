package com.dalrinia.vpn.ui

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.runRequestedVpnService
import com.dalrinia.vpn.handler.LocationSwitch
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.ui.connect.ConnectButtonView
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AssignmentOutcome
import com.dalrinia.vpn.subscription.getVpnAssignment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VpnLocationPickTest {
    @get:Rule val device = SignedInDevice()
    @After fun forget() = freshInstall()

    /** The message of the dialog the picker shows, once it shows one. */
    private fun dialogMessage(): String {
        awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun premiumUserPicksAnotherLocationAndTheAssignmentMoves() {
        val token = device.signIn()
        runBlocking { ApiService.activatePromoCode(token, "WELCOME30") }
        val picker = openPicker()
        awaitMain { picker.locations.any { it.city == "Tokyo" && it.isSelectable } }
        picker.binding.rvLocations.clickRow("Tokyo")
        awaitMain(15_000) { assignedGroup(token) == "jp-tyo" }
    }

    @Test
    fun freeUserIsRefusedALockedLocation() {
        val token = device.signIn()
        val picker = openPicker()
        awaitMain { picker.locations.size == 4 }
        picker.binding.rvLocations.clickRow("Amsterdam")
        assertEquals("The free plan uses the assigned location", dialogMessage())
        assertEquals("de-fra", assignedGroup(token))
    }

    @Test
    fun pickingAnotherLocationMovesTheRunningTunnel() {
        signedInDevice()
        runBlocking { ApiService.activatePromoCode(SecureAuthStore.getToken()!!, "WELCOME30") }
        // The tunnel comes up the app's way: the connect button, the consent gate, the service.
        val host = homeScreen()
        host.findViewById<ConnectButtonView>(R.id.connectButton)!!.performClick()
        agreeOnConsentGate(host, shadowOf(host).nextStartedActivityForResult.intent)
        runTunnel()
        // Frankfurt's two nodes both answer: the app's entry race takes the first that does.
        assertTrue(TrustTunnelServiceManager.runningServerHost in setOf("fra1.nodes.test", "fra2.nodes.test"))

        val picker = openPicker()
        awaitMain { picker.locations.any { it.city == "Tokyo" && it.isSelectable } }
        picker.binding.rvLocations.clickRow("Tokyo")
        // With the tunnel up the app asks the API through the VPN node (the node stand-in): the pick reaches the
        // backend, and the switch stops the tunnel and starts it again on Tokyo's entry.
        awaitMain(20_000) { !TrustTunnelServiceManager.isRunning() }
        runTunnel()
        awaitMain(20_000) { !LocationSwitch.state.value.isSwitching }
        assertEquals("tyo1.nodes.test", TrustTunnelServiceManager.runningServerHost)
        assertEquals("jp-tyo", assignedGroup(SecureAuthStore.getToken()!!))
    }
}

/** A class of its own, so a JVM of its own (pom.xml): the pick it leaves in the app's singletons reaches no other test. */
@RunWith(RobolectricTestRunner::class)
class VpnLocationPendingPickTest {
    @Test
    fun aPickWithNoTunnelReachesTheBackendWhenTheMainScreenAsksNext() {
        val main = signedInDevice()
        val token = SecureAuthStore.getToken()!!
        runBlocking { ApiService.activatePromoCode(token, "WELCOME30") }
        // A connect from the main screen fetches the vpn-entries that list Tokyo; the user switches off again.
        val screen = Robolectric.buildActivity(SimpleConnectActivity::class.java, main).setup()
        val button = screen.get().findViewById<ConnectButtonView>(R.id.connectButton)!!
        button.performClick()
        agreeOnConsentGate(screen.get(), shadowOf(screen.get()).nextStartedActivityForResult.intent)
        runTunnel()
        button.performClick()
        awaitMain(20_000) { !V2RayServiceManager.isRunningPersistent() }

        val picker = openPicker()
        awaitMain { picker.locations.any { it.city == "Tokyo" && it.isSelectable } }
        picker.binding.rvLocations.clickRow("Tokyo")
        // With no tunnel the pick is built from the vpn-entries and kept for the server.
        awaitMain(15_000) { VpnLocationStore.selectionPending() }
        assertEquals("de-fra", assignedGroup(token))
        picker.finish()
        // Back on the main screen, which asks the backend for the assignment: the kept pick goes first.
        screen.pause().resume()
        awaitMain(15_000) { assignedGroup(token) == "jp-tyo" }
    }
}

private fun assignedGroup(token: String) = (runBlocking { ApiService.getVpnAssignment(null, null, false, token) } as? AssignmentOutcome.Ok)?.body?.group

private fun openPicker() = Robolectric.buildActivity(VpnLocationActivity::class.java).setup().get()

/** Runs the service the app asked Android to start, until the tunnel is up. */
private fun runTunnel() {
    runRequestedVpnService()
    awaitMain(20_000) { TrustTunnelServiceManager.isRunning() && TrustTunnelServiceManager.runningServerHost != null }
}
