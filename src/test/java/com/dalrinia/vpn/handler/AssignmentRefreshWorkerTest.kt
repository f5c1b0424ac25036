package com.dalrinia.vpn.handler

import com.dalrinia.vpn.awaitMain
import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getVpnAssignment
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssignmentRefreshWorkerTest {
    @After fun forget() = freshInstall()

    @Test
    fun refetchPushRunsTheWorkerThatAppliesTheNewAssignment() {
        signedInDevice()
        assertEquals("de-fra", VpnLocationStore.savedSelectedGroup())
        // Both Frankfurt nodes are reported down (as the tunnel's watchdog reports them); the backend
        // reassigns the device to Amsterdam and pushes refetch_config.
        val token = SecureAuthStore.getToken()!!
        runBlocking {
            ApiService.getVpnAssignment("de-fra", "fra1.nodes.test", true, token)
            ApiService.getVpnAssignment("de-fra", "fra2.nodes.test", true, token)
        }
        // The push hands the refresh to WorkManager, which runs the worker after its spread of up to 60 s.
        Robolectric.buildService(Asmo360FirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("1234@fcm.googleapis.com").setData(mapOf("action" to "refetch_config")).build())
        awaitMain(90_000) { VpnLocationStore.savedSelectedGroup() == "nl-ams" }
        assertEquals("nl-ams", VpnLocationStore.selectedGroup)
    }
}
