package com.dalrinia.vpn.ui

import android.app.NotificationManager
import androidx.fragment.app.DialogFragment
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PushReminderTest {
    /** A user with notifications off, past the first-run paywall, gets the push-permission reminder with the backend's text on the main screen. */
    @Test
    fun reminderShowsWhenNotificationsAreOff() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The VPN disclosure was accepted (Agree on the consent gate, Android's VPN permission held); its notification prompt was denied.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(VpnConsentGateActivity::class.java).setup().get().btnAgree.performClick()
        val first = startMainScreen()
        awaitMain { MmkvManager.decodeSettingsBool("post_registration_paywall_shown") }
        // The next time the main screen opens.
        val main = Robolectric.buildActivity(SimpleConnectActivity::class.java, first.intent).setup().get()
        var reminder: DialogFragment? = null
        awaitMain { reminder = main.supportFragmentManager.findFragmentByTag("PushReminderDialog") as? DialogFragment; reminder?.dialog?.isShowing == true }
        assertTrue(reminder!!.requireView().showsText(main.getString(R.string.push_reminder_title)))
        // The body is the backend's reminder text for the VPN app (its "vpn" entry).
        awaitMain { reminder!!.requireView().showsText("Turn on notifications to hear when the VPN disconnects or your traffic resets.") }
    }
}
