package com.dalrinia.vpn.ui

import android.content.Intent
import android.widget.Button
import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.goOnline
import com.dalrinia.vpn.setAndroidId
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.site.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashRecoveryTest {
    @Test
    fun unreachableApiWithoutTokenOpensRecoveryAndRepairRestartsTheStart() {
        val backend = TestBackend.backend
        setAndroidId("b2c3d4e5f6071829")
        goOnline()
        MmkvManager.setHasSeenOnboarding(true)
        MmkvManager.setHasCompletedInitSetup(true)
        backend.setDown(true)
        val splash = try {
            Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { s -> awaitMain(20_000) { s.isFinishing } }
        } finally { backend.setDown(false) }
        val toRecovery = shadowOf(splash).nextStartedActivity
        assertEquals(RestrictedAreaActivity::class.java.name, toRecovery.component?.className)
        assertFalse(MmkvManager.hasCompletedInitSetup())

        val recovery = Robolectric.buildActivity(RestrictedAreaActivity::class.java, toRecovery).setup().get()
        recovery.findViewById<Button>(R.id.btnRepair).performClick()
        var next: Intent? = null
        awaitMain(20_000) { next = shadowOf(recovery).nextStartedActivity; next != null }
        assertEquals(SplashActivity::class.java.name, next!!.component?.className)
    }
}
