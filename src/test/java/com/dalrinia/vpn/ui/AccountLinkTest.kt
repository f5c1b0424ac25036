package com.dalrinia.vpn.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getUserProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountLinkTest {
    @get:Rule val device = SignedInDevice()

    private fun confirmLatestDialog() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun userLinksAnEmailAccount() {
        val token = device.signIn()
        val link = Robolectric.buildActivity(AccountLinkActivity::class.java).setup()
        link.get().binding.btnLinkAsmoId.performClick()
        val signIn = Robolectric.buildActivity(AsmoAuthActivity::class.java, shadowOf(link.get()).nextStartedActivity).setup().get()
        signIn.findViewById<View>(R.id.btnAsmoId).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = signIn.supportFragmentManager.findFragmentByTag("Asmo360IdSheet") as Asmo360IdSheet
        val email = "user${System.nanoTime()}@mail.example"
        sheet.requireView().findViewById<EditText>(R.id.etEmail).setText(email)
        sheet.requireView().findViewById<EditText>(R.id.etPassword).setText("secret-42")
        sheet.requireView().findViewById<View>(R.id.btnEmailSubmit).performClick()
        awaitMain { runBlocking { ApiService.getUserProfile(token) }.hasEmailAuth }
        link.pause().resume()
        awaitMain { link.get().binding.tvAsmoIdEmail.text.toString() == email }
    }

    @Test
    fun linkCallbackIsHandledOnceWhenTheScreenIsRecreated() {
        device.signIn()
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("dalrinia://account-linked?success=false&provider=google&error=already_linked"))
        val link = Robolectric.buildActivity(AccountLinkActivity::class.java, callback).setup()
        val shown = ShadowToast.shownToastCount()
        link.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun userMergesWithAnotherAccountByCode() {
        TestBackend.backend
        val other = runBlocking { ApiService.authDevice("other-" + System.nanoTime()) }.token!!
        val code = runBlocking { ApiService.generateQrToken(other) }.shortCode
        val token = device.signIn()
        val screen = Robolectric.buildActivity(AccountLinkActivity::class.java).setup().get()
        screen.binding.btnEnterCode.performClick()
        screen.binding.etCode.setText(code)
        screen.binding.btnMerge.performClick()
        confirmLatestDialog()
        awaitMain { screen.binding.tvMergeResult.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.account_link_success), screen.binding.tvMergeResult.text.toString())
        // The code's account has the older claim and survives: this device now holds its session.
        val survivor = runBlocking { ApiService.getUserProfile(other) }.id
        assertEquals(survivor, runBlocking { ApiService.getUserProfile(SecureAuthStore.getToken()!!) }.id)
        val merged = try { runBlocking { ApiService.getUserProfile(token) }; null } catch (e: HttpException) { e.errorCode }
        assertEquals("ACCOUNT_MERGED", merged)
    }
}
