package com.dalrinia.vpn.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.core.HomeCardAdapter
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.signInNewDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.createPaywallPaymentRequest
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionState
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.HomeFragment
import com.dalrinia.vpn.ui.SplashActivity
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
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

    @Test
    fun giftRedeemedWhileTheAppIsInTheBackgroundStillEndsInSuccess() {
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dalrinia://gift/BRIGHT-MNTH-3030"))).create()
        val screen = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup()
        val activity = screen.get()
        awaitMain { main.idleFor(Duration.ofMillis(100)); (activity.supportFragmentManager.findFragmentByTag("GiftRedeemSheet") as? GiftRedeemBottomSheet)?.view?.findViewById<View>(R.id.giftSheetGive)?.visibility == View.VISIBLE }
        activity.supportFragmentManager.findFragmentByTag("GiftRedeemSheet")!!.requireView().findViewById<View>(R.id.giftSheetGive).performClick()
        screen.pause().stop() // the app goes to the background while the redeem runs
        awaitMain { main.idleFor(Duration.ofMillis(100)); plan() == "premium" }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gift_redeem_success), lastToast())
    }

    @Test
    fun giftTileOfAPaidPlanShowsOnHomeAndOpensTheGiftSheet() {
        // A paid Premium plan brings a gift card for a friend.
        val order = runBlocking { createPaywallPaymentRequest("premium", "Monthly", "card", token = SecureAuthStore.getToken()!!, forceDirect = true) }
        val confirm = URL(order.paymentUrl + "/confirm").openConnection() as HttpURLConnection
        confirm.requestMethod = "POST"
        assertEquals(200, confirm.responseCode)

        val activity = Robolectric.buildActivity(SimpleConnectActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_configs
        var home: HomeFragment? = null
        awaitMain(20_000) {
            main.idleFor(Duration.ofMillis(100))
            home = activity.supportFragmentManager.fragments.firstOrNull { it is HomeFragment } as HomeFragment?
            (home?.binding?.homeLinksCarousel?.railRecycler?.adapter as HomeCardAdapter?)?.items?.firstOrNull()?.gift != null
        }
        val rail = home!!.binding!!.homeLinksCarousel.railRecycler
        rail.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST))
        rail.layout(0, 0, 1080, 600)
        rail.getChildAt(0).findViewById<View>(R.id.giftCardRoot).performClick()
        awaitMain { main.idleFor(Duration.ofMillis(100)); home!!.childFragmentManager.fragments.any { it is GiftCardBottomSheet && it.view != null } }
    }
}
