package com.dalrinia.vpn.subscription

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.AsmoAuthActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val device = SignedInDevice()

    private fun open() = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    private fun SubscriptionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun confirmLatestDialog() { idle(); (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    @Test
    fun signedInUserSeesTheAccountValuesFromTheBackend() {
        val token = device.signIn()
        val profile = runBlocking { ApiService.getUserProfile(token) }
        val screen = open()
        awaitMain { screen.text(R.id.tvUserId) == "ID: ${profile.id}" && screen.text(R.id.tvDeviceCount) == "1 / 2" }
        assertEquals("Free", screen.text(R.id.tvSubscriptionStatus))
    }

    @Test
    fun logoutReturnsToTheSignInScreen() {
        device.signIn()
        val screen = open()
        screen.findViewById<TextView>(R.id.btnLogout).performClick()
        confirmLatestDialog()
        assertEquals(AsmoAuthActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertNull(SecureAuthStore.getToken())
        assertTrue(SecureAuthStore.isLoggedOut())
    }

    @Test
    fun deletionIsRefusedWhileOnAPaidPlan() {
        val token = device.signIn()
        runBlocking { ApiService.verifyPurchase("purchase-" + System.nanoTime(), "asmo_vpn_premium", null, token) }
        val screen = open()
        screen.findViewById<TextView>(R.id.tvDeleteAccount).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        confirmLatestDialog()
        awaitMain { ShadowDialog.getLatestDialog() !== confirm }
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.findViewById<TextView>(android.R.id.message)!!.text.contains("A paid subscription is active"))
        assertTrue(runBlocking { ApiService.getUserProfile(token) }.success)
    }
}
