package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
