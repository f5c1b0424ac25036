package com.dalrinia.vpn.ui.protection

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.signInNewDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getProtection
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ProtectionTabTest {
    private val backend = TestBackend.backend

    @After
    fun signOut() = SecureAuthStore.clear() // the next test's app starts without this account
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun signIn() {
        // The main screen asks for a new layout on each layout pass (its layout listeners): frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        signInNewDevice()
    }

    private fun openProtectionTab(): ViewGroup {
        val activity = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_protection
        awaitMain { main.idleFor(Duration.ofMillis(100)); (activity.findViewById<ViewGroup>(R.id.protectionCards)?.childCount ?: 0) > 0 }
        return activity.findViewById(R.id.protectionCards)
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun freeUserSeesLocksInsteadOfSwitches() {
        val cards = openProtectionTab()
        awaitMain { main.idleFor(Duration.ofMillis(100)); all(cards).count { it is ImageView && shadowOf(it.drawable).createdFromResId == R.drawable.ic_lock_24dp } == 2 }
        assertTrue(all(cards).none { it is SwitchCompat })
    }

    @Test
    fun paidUserTurnsAdsOnAndTheBackendStoresIt() {
        val token = SecureAuthStore.getToken()!!
        assertTrue(runBlocking { ApiService.activatePromoCode(token, "WELCOME30") }.success)
        val cards = openProtectionTab()
        var switches = emptyList<SwitchCompat>()
        awaitMain { main.idleFor(Duration.ofMillis(100)); switches = all(cards).filterIsInstance<SwitchCompat>(); switches.size == 3 && switches[0].isEnabled }
        switches[0].performClick()
        val today = LocalDate.now().toString()
        awaitMain { main.idleFor(Duration.ofMillis(100)); runBlocking { ApiService.getProtection(today, token) }.ads?.chosen == true }
        assertEquals(false, runBlocking { ApiService.getProtection(today, token) }.trackers?.chosen)
    }
}
