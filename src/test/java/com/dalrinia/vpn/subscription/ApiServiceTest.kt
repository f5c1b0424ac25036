package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.TestBackend
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.signInNewDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private val backend = TestBackend.backend

    @Test
    fun deviceSignInReadsStatusAndConfig() = runBlocking {
        val auth = ApiService.authDevice("device-" + System.nanoTime())
        assertTrue(auth.success)
        val status = ApiService.getDetailedStatus(auth.token!!)
        assertEquals("free", status.type)
        assertFalse(status.isLimitExhausted)
        val config = ApiService.getVpnConfig(auth.token!!)
        assertTrue(config.success)
        assertTrue(config.subscriptionUrl!!.startsWith(backend.baseUrl()))
    }

    @Test
    fun expiredTokenMapsToHttpExceptionWithItsCode() = runBlocking {
        val token = ApiService.authDevice("device-" + System.nanoTime()).token!!
        val year = 365L * 86400
        backend.advanceClock(year)
        try {
            ApiService.getDetailedStatus(token)
            throw AssertionError("status read with an expired token")
        } catch (e: HttpException) {
            assertEquals(401, e.code)
            assertEquals("TOKEN_EXPIRED", e.errorCode)
        } finally {
            backend.advanceClock(-year)
        }
    }

    /** A session reported past the free plan's daily limit turns the VPN off until the limit resets. */
    @Test
    fun usagePastTheDailyLimitStopsTheVpnUntilTheReset() = runBlocking {
        val token = signInNewDevice().token!!
        val mb = 1048576L
        Asmo360AnalyticsApi.sendVpnEvent(RuntimeEnvironment.getApplication(), mapOf("event" to "disconnect", "bytesUp" to 0, "bytesDown" to 501 * mb, "durationSec" to 60))
        val spent = ApiService.getDetailedStatus(token)
        assertTrue(spent.isLimitExhausted)
        assertEquals(false, spent.canUseVpn)
        val untilReset = Duration.between(Instant.now(), Instant.parse(spent.limits!!.resetsAt)).seconds + 1
        backend.advanceClock(untilReset)
        try {
            val next = ApiService.getDetailedStatus(token)
            assertFalse(next.isLimitExhausted)
            assertEquals(true, next.canUseVpn)
            assertEquals(0, next.limits!!.usedTodayMb)
        } finally {
            backend.advanceClock(-untilReset)
        }
    }
}
