package com.dalrinia.vpn.ui

import android.view.ViewGroup
import android.widget.TextView
import app.core.BrowserLauncher
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.signInNewDevice
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getVpnConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatisticsUsageTest {
    private val backend = TestBackend.backend

    @After
    fun signOut() = SecureAuthStore.clear() // the next test's app starts without this account

    @Test
    fun statisticsShowTheUsageTheBackendRecorded() {
        val ctx = RuntimeEnvironment.getApplication()
        signInNewDevice()
        // The personal config subscription, imported as setup does.
        val url = runBlocking { ApiService.getVpnConfig(SecureAuthStore.getToken()!!) }.subscriptionUrl!!
        MmkvManager.encodeSubscription(BrowserLauncher.generateId(), SubscriptionItem(remarks = "Personal", url = url, autoUpdate = true, managed = true))
        AngConfigManager.updateConfigViaSubAll()
        // A finished session of 1 MiB up and 5 MiB down, as the app reports a disconnect.
        runBlocking { Asmo360AnalyticsApi.sendVpnEvent(ctx, mapOf("event" to "disconnect", "bytesUp" to 1048576, "bytesDown" to 5242880, "durationSec" to 600)) }

        val activity = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        val cards = activity.findViewById<ViewGroup>(R.id.containerConfigCards)
        // One card per imported config subscription; this account's card shows the recorded session.
        val mine = { (0 until cards.childCount).map { cards.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvTotalTraffic).text.toString() == "6.00 MB" } }
        awaitMain(20_000) { mine() != null }
        assertEquals("6.00 MB", mine()!!.findViewById<TextView>(R.id.tvTodayTraffic).text.toString())
        assertEquals("FREE", mine()!!.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
