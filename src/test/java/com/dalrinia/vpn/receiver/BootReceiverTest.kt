package com.dalrinia.vpn.receiver

import android.content.Intent
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.runRequestedVpnService
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @After fun forget() = freshInstall()

    @Test
    fun bootRestartsTheTunnelWhenStartOnBootIsSet() {
        val app = RuntimeEnvironment.getApplication()
        signedInDevice()
        // The VPN disclosure was accepted once (Agree on the consent gate).
        Robolectric.buildActivity(VpnConsentGateActivity::class.java).setup().get().btnAgree.performClick()
        MmkvManager.encodeStartOnBoot(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        runRequestedVpnService()
        awaitMain { TrustTunnelServiceManager.isRunning() }
        assertTrue(MmkvManager.decodeSettingsBool("tt_vpn_connected"))
    }
}
