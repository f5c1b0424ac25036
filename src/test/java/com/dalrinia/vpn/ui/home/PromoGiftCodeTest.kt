package com.dalrinia.vpn.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.signInNewDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.SplashActivity
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromoGiftCodeTest {
    private val backend = TestBackend.backend

    @After
    fun signOut() = SecureAuthStore.clear() // the next test's app starts without this account
    private val main = shadowOf(Looper.getMainLooper())
    private lateinit var sm: SubscriptionManager

    @Before
    fun signIn() {
        // The main screen asks for a new layout on each layout pass (its layout listeners): frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        signInNewDevice()
        sm = SubscriptionManager.getInstance(RuntimeEnvironment.getApplication())
    }

    private fun lastToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
    private fun plan() = (sm.subscriptionState.value as? SubscriptionState.Active)?.subscriptionType

    @Test
    fun promoCodeFromServersTabChangesPlanAndWrongCodeShowsItsError() {
        val activity = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_configs
        awaitMain { main.idleFor(Duration.ofMillis(100)); activity.findViewById<View>(R.id.cardPromoCodeMain)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.cardPromoCodeMain).performClick()
        awaitMain { main.idleFor(Duration.ofMillis(100)); activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.any { it is PromoCodeBottomSheet && it.view != null } }
        val sheet = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.first { it is PromoCodeBottomSheet }.requireView()

        sheet.findViewById<TextView>(R.id.promoSheetInput).text = "nosuchcode"
        sheet.findViewById<View>(R.id.promoSheetActivate).performClick()
        awaitMain { lastToast() == "Unknown promo code" }
        assertEquals("free", plan())

        sheet.findViewById<TextView>(R.id.promoSheetInput).text = "welcome30"
        sheet.findViewById<View>(R.id.promoSheetActivate).performClick()
        awaitMain { main.idleFor(Duration.ofMillis(100)); plan() == "premium" }
    }

    @Test
    fun giftCodeFromLinkIsPreviewedAndRedeemedAndChangesPlan() {
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dalrinia://gift/BRIGHT-WEEK-7777"))).create()
        val activity = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup().get()
        awaitMain { main.idleFor(Duration.ofMillis(100)); (activity.supportFragmentManager.findFragmentByTag("GiftRedeemSheet") as? GiftRedeemBottomSheet)?.view?.findViewById<View>(R.id.giftSheetGive)?.visibility == View.VISIBLE }
        val sheet = activity.supportFragmentManager.findFragmentByTag("GiftRedeemSheet")!!.requireView()
        assertEquals("BRIGHT-WEEK-7777", sheet.findViewById<TextView>(R.id.giftSheetCodePlate).text.toString())
        sheet.findViewById<View>(R.id.giftSheetGive).performClick()
        awaitMain { main.idleFor(Duration.ofMillis(100)); plan() == "premium" }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gift_redeem_success), lastToast())
    }
}
