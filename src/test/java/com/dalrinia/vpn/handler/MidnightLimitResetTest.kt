package com.dalrinia.vpn.handler

import android.app.AlarmManager
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.setDebugAccountState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class MidnightLimitResetTest {
    @After fun forget() = freshInstall()

    @Test
    fun midnightAlarmClearsTheSpentLimit() {
        val app = RuntimeEnvironment.getApplication()
        signedInDevice()
        runBlocking { ApiService.setDebugAccountState("free", null, null, null, 500, SecureAuthStore.getToken()!!) }
        SubscriptionManager.getInstance(app).loadSubscriptionStatus()
        awaitMain { MmkvManager.isLimitExhaustedCached() }
        // The alarm the app set at start for the next reset time fires (the backend's day rolls over too).
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == MidnightLimitResetScheduler.ACTION }
        TestBackend.backend.advanceClock(86_400)
        try {
            alarms.fireAlarm(alarm)
            awaitMain { !MmkvManager.isLimitExhaustedCached() }
            assertFalse(LimitController.INSTANCE.isLimited)
            // Re-armed for the next day.
            assertEquals(1, alarms.scheduledAlarms.count { shadowOf(it.operation).savedIntent.action == MidnightLimitResetScheduler.ACTION })
        } finally {
            TestBackend.backend.advanceClock(-86_400)
        }
    }

    @Test
    fun resetTimeLaterTodayIsArmedForToday() {
        val app = RuntimeEnvironment.getApplication()
        // The backend names a reset time one hour ahead in its zone: the alarm is set for it, not a day later.
        val inAnHour = LocalTime.now(ZoneOffset.UTC).plusHours(1).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        MmkvManager.rememberLimitResetBoundary("UTC", inAnHour)
        MidnightLimitResetScheduler.INSTANCE.schedule(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == MidnightLimitResetScheduler.ACTION }
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 3_600_000L)
    }
}
