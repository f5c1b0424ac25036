package com.dalrinia.vpn.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.goOnline
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the main screen the way the app does: a device signed in (token stored as sign-in stores it), the launcher splash, its route. */
fun startMainScreen(): SimpleConnectActivity {
    TestBackend.backend
    val ctx = RuntimeEnvironment.getApplication()
    goOnline()
    val token = runBlocking { ApiService.authDevice("device-" + System.nanoTime()).token!! }
    SecureAuthStore.ensureInitialized(ctx)
    SecureAuthStore.updateToken(token)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    var next: Intent? = null
    awaitMain(30_000) { next = shadowOf(splash).nextStartedActivity; next != null }
    assertEquals(SimpleConnectActivity::class.java.name, next!!.component?.className)
    return Robolectric.buildActivity(SimpleConnectActivity::class.java, next).setup().get()
}

/** Selects the More tab in the bottom navigation and returns its fragment once it shows. */
fun SimpleConnectActivity.openMoreTab(): MoreFragment {
    findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_more
    awaitMain { supportFragmentManager.fragments.any { it is MoreFragment && it.isVisible } }
    return supportFragmentManager.fragments.first { it is MoreFragment } as MoreFragment
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun signedInDeviceSeesPlanAndPlaceFromBackend() {
        val main = startMainScreen()
        val place = { main.findViewById<TextView>(R.id.tvLocationSecondary)?.text?.toString() }
        awaitMain { place() == "Frankfurt, Germany" }
        // The backend's free plan: its name, and the upgrade offer its limits bring.
        assertEquals("Free", main.findViewById<TextView>(R.id.tvSubPlanName).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cardSubscription).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnGetPremium).visibility)
    }
}
