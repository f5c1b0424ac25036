package com.dalrinia.vpn.ui

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AssignmentOutcome
import com.dalrinia.vpn.subscription.getVpnAssignment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VpnLocationPickTest {
    @get:Rule val device = SignedInDevice()

    private fun assignedGroup(token: String) = (runBlocking { ApiService.getVpnAssignment(null, null, false, token) } as? AssignmentOutcome.Ok)?.body?.group

    private fun openPicker() = Robolectric.buildActivity(VpnLocationActivity::class.java).setup().get()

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
}
