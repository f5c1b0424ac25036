package com.dalrinia.vpn.service

import android.app.NotificationManager
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @After fun forget() = freshInstall()

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(Asmo360FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("1234@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    @Test
    fun limitReachedPushEntersLimitedModeAndLimitResetLeavesIt() {
        signedInDevice()
        push("action" to "traffic_limit_reached", "title" to "Limit reached", "body" to "500 MB used today", "dailyLimitMb" to "500")
        awaitMain { LimitController.INSTANCE.isLimited && notifications.any { it.extras.getString("android.title") == "Limit reached" } }
        push("action" to "limit_reset", "title" to "Limit reset", "body" to "Your daily traffic is back")
        awaitMain { !LimitController.INSTANCE.isLimited && notifications.any { it.extras.getString("android.title") == "Limit reset" } }
    }

    @Test
    fun plainPushNotificationOpensTheMainScreenOnItsDeepLink() {
        signedInDevice()
        push("title" to "New locations", "body" to "Try Tokyo", "deepLink" to "dalrinia://servers")
        val shown = notifications.single { it.extras.getString("android.title") == "New locations" }
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(SimpleConnectActivity::class.java.name, tap.component?.className)
        assertEquals("dalrinia://servers", tap.getStringExtra("deep_link"))
        assertFalse(LimitController.INSTANCE.isLimited)
    }
}
