package com.dalrinia.vpn.handler

import com.dalrinia.vpn.freshInstall
import com.dalrinia.vpn.signedInDevice
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getVpnAssignment
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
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
        // The worker the refetch_config push enqueues, run as WorkManager runs it (without the 60 s spread).
        val input = Data.Builder().putInt("jitter_sec", 0).putBoolean("refetch_config", false).build()
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(),
            WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("not foreground") })
        val result = runBlocking { AssignmentRefreshWorker(RuntimeEnvironment.getApplication(), params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("nl-ams", VpnLocationStore.savedSelectedGroup())
        assertEquals("nl-ams", VpnLocationStore.selectedGroup)
    }
}
