package com.dalrinia.vpn.ui

import android.os.Looper
import android.view.View
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.VpnEntriesBlock
import com.dalrinia.vpn.handler.VpnEntriesStore
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    @After fun forget() = freshInstall()

    /** From the main screen's More tab: each row opens its screen with the backend's data, or does its action. */
    @Test
    fun moreRowsOpenTheirScreens() {
        val main = startMainScreen()
        val more = main.openMoreTab()
        fun open(row: View): android.content.Intent {
            row.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(main).nextStartedActivity
        }
        // Legal: the backend's privacy policy.
        val legal = Robolectric.buildActivity(LegalActivity::class.java, open(more.binding!!.cardLegal)).setup().get()
        awaitMain { shadowOf(legal.binding().webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(legal.binding().webView).lastLoadDataWithBaseURL.data.contains("We keep only what the service needs to work."))
        // Notification history (last: opening it sets the night mode, which recreates the main screen): a received push is listed.
        Robolectric.setupService(Asmo360FirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("title" to "Hello inbox", "body" to "First push")).build())
        val history = Robolectric.buildActivity(NotificationHistoryActivity::class.java, open(more.binding!!.cardNotificationHistory)).setup().get()
        awaitMain { history.window.decorView.showsText("Hello inbox") }
    }

    /** Restore account data asks the backend through the VPN node of the device's credentials: the account comes back with its servers. */
    @Test
    fun restoreAccountDataBringsBackTheAccountAndItsServers() {
        val main = Robolectric.buildActivity(SimpleConnectActivity::class.java, signedInDevice()).setup().get()
        val user = SecureAuthStore.getUserId()
        MmkvManager.removeAllServer()
        val more = main.openMoreTab()
        more.binding!!.cardRestoreAccountData.performClick()
        awaitMain(30_000) { !more.busy }
        assertTrue(ShadowDialog.getShownDialogs().none { it.window!!.decorView.showsText(main.getString(R.string.restore_failed)) })
        assertEquals(user, SecureAuthStore.getUserId())
        assertTrue(MmkvManager.decodeServerList().any { MmkvManager.decodeServerConfig(it)!!.server == "fra1.nodes.test" })
    }

    /** A node refuses credentials that are not the account's: the restore stops at the app's own error dialog, which says why. */
    @Test
    fun restoreThroughANodeThatRefusesTheCredentialsShowsWhy() {
        val main = Robolectric.buildActivity(SimpleConnectActivity::class.java, signedInDevice()).setup().get()
        val block = VpnEntriesStore.INSTANCE.current()!!
        VpnEntriesStore.INSTANCE.save(block.copy(credentials = VpnEntriesBlock.Credentials("u0", "not-the-password")))
        val more = main.openMoreTab()
        more.binding!!.cardRestoreAccountData.performClick()
        val failed = { ShadowDialog.getShownDialogs().firstOrNull { it.window!!.decorView.showsText(main.getString(R.string.restore_failed)) } }
        awaitMain(30_000) { failed() != null }
        assertTrue(failed()!!.window!!.decorView.showsText("SOCKS: Connection refused"))
    }
}
