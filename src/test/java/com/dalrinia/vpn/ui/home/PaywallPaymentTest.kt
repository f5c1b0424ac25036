package com.dalrinia.vpn.ui.home

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.signInNewDevice
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.SimpleConnectActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PaywallPaymentTest {
    private val backend = TestBackend.backend

    @After
    fun signOut() = SecureAuthStore.clear() // the next test's app starts without this account

    @Test
    fun freeUserPaysByMethodRowAndSeesPaidPlan() {
        // The main screen asks for a new layout on each layout pass (its layout listeners): frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        signInNewDevice()
        val sm = SubscriptionManager.getInstance(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup().get()
        val main = shadowOf(Looper.getMainLooper())

        // The paywall tab opens the sheet; prices and method rows come from the backend.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_paywall
        awaitMain { main.idleFor(Duration.ofMillis(100)); activity.supportFragmentManager.findFragmentByTag("PaywallBottomSheet")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("PaywallBottomSheet") as PaywallBottomSheet
        val root = sheet.requireView()
        awaitMain { root.findViewById<TextView>(R.id.tvYearlyPrice).text.contains("39.99") }
        assertTrue(root.findViewById<TextView>(R.id.tvMonthlyPrice).text.contains("4.99"))
        val rows = root.findViewById<LinearLayout>(R.id.payMethodsContainer)
        awaitMain { rows.childCount == 2 && sm.subscriptionState.value is SubscriptionState.Active }

        // The card row creates the payment and opens the backend's payment page.
        rows.getChildAt(0).performClick()
        var page: String? = null
        awaitMain { page = shadowOf(activity).nextStartedActivity?.dataString; page?.contains("/pay/") == true }

        // Countdown, then the first activation poll takes the unpaid baseline; the provider then confirms.
        main.idleFor(Duration.ofSeconds(5))
        assertTrue(sm.paymentVerifying.value)
        main.idleFor(Duration.ofSeconds(2))
        awaitMain { (sm.subscriptionState.value as SubscriptionState.Active).hasLimits }
        val confirm = URL("$page/confirm").openConnection() as HttpURLConnection
        confirm.requestMethod = "POST"
        assertEquals(200, confirm.responseCode)

        awaitMain(30_000) { main.idleFor(Duration.ofSeconds(1)); !sm.paymentVerifying.value }
        val state = sm.subscriptionState.value as SubscriptionState.Active
        assertEquals("premium", state.subscriptionType)
        awaitMain { activity.findViewById<View>(R.id.getPremiumContainer).visibility == View.GONE }
        assertEquals("Premium", activity.findViewById<TextView>(R.id.tvSubPlanName).text.toString())
    }

    @Test
    fun validPromoCodeAfterAWrongOneDiscountsPricesAndClearsTheError() {
        ShadowChoreographer.setPaused(true)
        signInNewDevice()
        val activity = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup().get()
        val main = shadowOf(Looper.getMainLooper())
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_paywall
        awaitMain { main.idleFor(Duration.ofMillis(100)); activity.supportFragmentManager.findFragmentByTag("PaywallBottomSheet")?.view != null }
        val root = activity.supportFragmentManager.findFragmentByTag("PaywallBottomSheet")!!.requireView()
        val result = root.findViewById<TextView>(R.id.tvPromoResult)
        root.findViewById<EditText>(R.id.etPromoCode).setText("nosuchcode")
        awaitMain { main.idleFor(Duration.ofMillis(100)); result.visibility == View.VISIBLE }
        root.findViewById<EditText>(R.id.etPromoCode).setText("SAVE20")
        awaitMain { main.idleFor(Duration.ofMillis(100)); root.findViewById<TextView>(R.id.tvMonthlyPrice).text.contains("3.99") }
        assertEquals(View.GONE, result.visibility)
    }
}
