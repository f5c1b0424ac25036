package com.dalrinia.vpn.ui

import androidx.fragment.app.DialogFragment
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import com.dalrinia.vpn.ui.protection.ProtectionFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    @Test
    fun eachTabOpensItsScreen() {
        val main = startMainScreen()
        val fm = main.supportFragmentManager
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        val screens = linkedMapOf(R.id.nav_protection to ProtectionFragment::class.java, R.id.nav_configs to HomeFragment::class.java,
            R.id.nav_more to MoreFragment::class.java, R.id.nav_vpn to VpnFragment::class.java, R.id.nav_paywall to PaywallBottomSheet::class.java)
        assertEquals(screens.keys, (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }.toSet())
        awaitMain { fm.findFragmentByTag("PaywallBottomSheet") != null }
        (fm.findFragmentByTag("PaywallBottomSheet") as DialogFragment).dismissNow()
        for ((item, screen) in screens) {
            nav.selectedItemId = item
            awaitMain { fm.fragments.any { screen.isInstance(it) && it.isVisible } }
            assertEquals(1, fm.fragments.count { it !is DialogFragment && it.isVisible })
        }
    }
}
