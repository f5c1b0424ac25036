package com.dalrinia.vpn.ui

import android.content.Intent
import android.view.View
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.goOnline
import com.dalrinia.vpn.setAndroidId
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.registerAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailSignInTest {
    @Test
    fun loggedOutUserSignsInWithEmailAfterAWrongPassword() {
        TestBackend.backend
        val app = RuntimeEnvironment.getApplication()
        val email = "user${System.nanoTime()}@mail.example"
        runBlocking { ApiService.registerAccount(email, "secret-pass", null, ApiService.authDevice("reg-" + System.nanoTime()).token!!) }
        setAndroidId("c3d4e5f607182930")
        goOnline()
        MmkvManager.setHasSeenOnboarding(true)
        MmkvManager.setHasCompletedInitSetup(true)
        SecureAuthStore.ensureInitialized(app)
        SubscriptionManager.getInstance(app).logout()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val toAuth = shadowOf(splash).nextStartedActivity
        assertEquals(AsmoAuthActivity::class.java.name, toAuth.component?.className)
        val auth = Robolectric.buildActivity(AsmoAuthActivity::class.java, toAuth).setup().get()
        auth.findViewById<View>(R.id.btnAsmoId).performClick()
        var sheet: Asmo360IdSheet? = null
        awaitMain { sheet = auth.supportFragmentManager.findFragmentByTag("Asmo360IdSheet") as Asmo360IdSheet?; sheet?.binding != null }
        val form = sheet!!.binding!!
        form.etEmail.setText(email)
        form.etPassword.setText("wrong-pass")
        form.btnEmailSubmit.performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.auth_asmoid_login_wrong), ShadowToast.getTextOfLatestToast())

        form.etPassword.setText("secret-pass")
        form.btnEmailSubmit.performClick()
        var restart: Intent? = null
        awaitMain { restart = shadowOf(auth).nextStartedActivity; restart != null }
        assertEquals(SplashActivity::class.java.name, restart!!.component?.className)
        assertEquals(email, SecureAuthStore.getUserEmail())
        assertFalse(SecureAuthStore.isLoggedOut())
        val again = Robolectric.buildActivity(SplashActivity::class.java, restart).setup().get()
        var toMain: Intent? = null
        awaitMain(20_000) { toMain = shadowOf(again).nextStartedActivity; toMain != null }
        assertEquals(SimpleConnectActivity::class.java.name, toMain!!.component?.className)
    }
}
