package com.dalrinia.vpn.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.site.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** From the main screen's More tab: each row opens its screen with the backend's data, or does its action. */
    @Test
    fun moreRowsOpenTheirScreens() {
        val main = startMainScreen()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_more
        awaitMain { main.supportFragmentManager.fragments.any { it is MoreFragment && it.isVisible } }
        val more = main.supportFragmentManager.fragments.first { it is MoreFragment } as MoreFragment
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
        awaitMain { texts(history.window.decorView).contains("Hello inbox") }
    }
}
