package com.dalrinia.vpn.subscription

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.Asmo360IdSheet
import com.dalrinia.vpn.ui.AsmoAuthActivity
import com.dalrinia.vpn.ui.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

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

    @Test
    fun loginCodeFromTheAccountScreenSignsAnotherDeviceIn() {
        val token = device.signIn()
        val owner = runBlocking { ApiService.getUserProfile(token) }.id
        val screen = open()
        screen.findViewById<TextView>(R.id.btnGetLoginCode).performClick()
        awaitMain { screen.text(R.id.tvLoginCode).isNotEmpty() }
        val code = screen.text(R.id.tvLoginCode)

        // Device B: signed out, it types the code into the sign-in sheet; a wrong code is refused first.
        SubscriptionManager.getInstance(screen).logout()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val auth = Robolectric.buildActivity(AsmoAuthActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        auth.findViewById<TextView>(R.id.btnAsmoId).performClick()
        var sheet: Asmo360IdSheet? = null
        awaitMain { sheet = auth.supportFragmentManager.findFragmentByTag("Asmo360IdSheet") as Asmo360IdSheet?; sheet?.binding != null }
        val form = sheet!!.binding!!
        form.etCode.setText("ZZZZ-ZZZZ")
        form.btnCodeSubmit.performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == auth.getString(R.string.auth_asmoid_code_unknown) }
        form.etCode.setText(code)
        form.btnCodeSubmit.performClick()
        awaitMain { shadowOf(auth).nextStartedActivity?.component?.className == SplashActivity::class.java.name }
        assertNotEquals(token, SecureAuthStore.getToken())
        assertEquals(owner, runBlocking { ApiService.getUserProfile(SecureAuthStore.getToken()!!) }.id)
    }
}
