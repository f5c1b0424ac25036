package com.dalrinia.vpn.ui

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.SignedInDevice
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getVpnConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.job
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ServersTabTest {
    @get:Rule val device = SignedInDevice()

    /**
     * The main screen on the servers tab, resumed but not made visible: once laid out, the main screen's container
     * asks for a new layout from its own layout listener (first commit), so the looper would never go idle.
     */
    private fun openServersTab(): Pair<ActivityController<SimpleConnectActivity>, HomeFragment> {
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleConnectActivity::class.java).putExtra("selected_tab_id", R.id.nav_configs)
        val screen = Robolectric.buildActivity(SimpleConnectActivity::class.java, intent).create().start().resume()
        return screen to screen.get().supportFragmentManager.findFragmentByTag("configs") as HomeFragment
    }

    @Test
    fun signedInUserSeesTheBackendServersInTheServersTab() {
        val token = device.signIn()
        val url = runBlocking { ApiService.getVpnConfig(token) }.subscriptionUrl!!.substringBefore('#')
        val subId = MmkvManager.decodeSubscriptions().first { it.second.url.substringBefore('#') == url }.first
        val (screen, tab) = openServersTab()
        fun shown() = tab.configAdapter.differ.currentList.filter { it.id == subId }.flatMap { g -> g.servers.map { it.profile.remarks } }
        awaitMain { shown().containsAll(listOf("Frankfurt", "Amsterdam")) }
        assertFalse("a premium-only location is listed for a free user", "Tokyo" in shown())
        screen.pause().stop().destroy() // its polling would go on into later tests
    }

    @Test
    fun pingAllWithTheVpnOffMeasuresTheServers() {
        device.signIn()
        val (screen, tab) = openServersTab()
        awaitMain { tab.binding != null && tab.viewModel.servers.isNotEmpty() }
        val measured = mutableListOf<Int>() // the rows redrawn with a new ping result
        tab.viewModel.serverListLive.observeForever { if (it >= 0) measured += it }
        measured.clear()
        tab.binding!!.ivTcping.performClick()
        awaitMain(20_000) { measured.isNotEmpty() }
        screen.pause().stop().destroy()
    }

    @Test
    fun leavingTheServersTabDuringARefreshEndsItQuietly() {
        device.signIn()
        val (screen, tab) = openServersTab()
        awaitMain { tab.binding != null } // runs what the screen posted at its start
        val jobs = tab.viewLifecycleOwner.lifecycleScope.coroutineContext.job
        val before = jobs.children.toSet()
        tab.binding!!.ivRefreshProfiles.performClick()
        val refresh = jobs.children.first { it !in before }
        var cause: Throwable? = null
        refresh.invokeOnCompletion { cause = it }
        screen.pause().stop().destroy()
        awaitMain(20_000) { refresh.isCompleted }
        assertTrue("refresh ended with $cause", cause is CancellationException)
    }
}
