package com.dalrinia.vpn.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun freshInstallOpensOnboardingForDeviceAuth() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        assertEquals("device", next.getStringExtra("auth_method"))
    }
}
