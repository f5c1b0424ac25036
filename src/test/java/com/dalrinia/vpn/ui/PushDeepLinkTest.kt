package com.dalrinia.vpn.ui

import android.app.NotificationManager
import androidx.fragment.app.DialogFragment
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.site.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushDeepLinkTest {
    /** A push with a deep link: its notification opens the main screen, which lands on the link's tab or screen. */
    @Test
    fun pushDeepLinkLandsOnItsTabOrScreen() {
        startMainScreen()
        val ctx = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(Asmo360FirebaseMessagingService::class.java)
        fun open(link: String): SimpleConnectActivity {
            service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("title" to "News", "body" to link, "deepLink" to link)).build())
            val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.first { shadowOf(it).contentText == link }
            return Robolectric.buildActivity(SimpleConnectActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        }
        val settings = open("dalrinia://settings")
        assertEquals(R.id.nav_more, settings.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
        awaitMain { settings.supportFragmentManager.fragments.any { it is MoreFragment && it.isVisible } }
        // The More tab alone: the VPN tab that the screen opens on is hidden under it.
        assertEquals(listOf(MoreFragment::class.java), settings.supportFragmentManager.fragments.filter { it !is DialogFragment && it.isVisible }.map { it.javaClass })
        val update = open("dalrinia://update")
        assertEquals(CheckUpdateActivity::class.java.name, shadowOf(update).nextStartedActivity.component?.className)
    }
}
