package app.core

import android.util.Log
import com.dalrinia.vpn.handler.SpeedTestEngine
import com.dalrinia.vpn.service.SpeedTestService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SpeedTestCoroutine {
    /**
     * Run the speed test coroutine body: latency, download and upload
     * measurements over the resolved routing, then save the result and
     * show a notification. The routing is released in every case.
     */
    suspend fun SpeedTestService.run() {
            // finally also runs on the early return for a missing route, so the routing is
            // released on every exit.
            try {
                val routing = SpeedTestEngine.resolveRouting(enabled = true)
                // Without an active VPN route, abort and report failure instead of measuring.
                if (routing is SpeedTestEngine.Routing.None) {
                    Log.e("SpeedTestService", "No active VPN — refusing to run background speed test")
                    withContext(Dispatchers.Main) { showSpeedTestNotification(2) }  // 2 = failed
                    return
                }

                SpeedTestService.fetchCloudflareTrace(this, routing)
                runSpeedTest(5)
                latency = SpeedTestEngine.measureLatency(routing)
                runSpeedTest(10)
                // Each progress value from download and upload is passed on to runSpeedTest.
                downloadSpeed = SpeedTestEngine.measureDownload(routing) { current ->
                    reportLowerHalf(this, current)
                }
                uploadSpeed = SpeedTestEngine.measureUpload(routing) { current ->
                    reportUpperHalf(this, current)
                }
                // An exception in any earlier step skips this save, so a partial measurement is
                // never stored.
                SpeedTestService.saveResults(this)

                // Both success and failure post the notification from the Main dispatcher.
                withContext(Dispatchers.Main) {
                    showSpeedTestNotification(1) // 1 = finished
                }

            } catch (e: Exception) {
                Log.e("SpeedTestService", "Speed test failed", e)
                withContext(Dispatchers.Main) {
                    showSpeedTestNotification(2) // 2 = failed
                }
            } finally {
                SpeedTestEngine.releaseRouting()
            }
    }
}

/** Posts the progress notification and broadcast on Main (SuspendActions kind 15). */
suspend fun SpeedTestService.runSpeedTest(progress: Int) {
    withContext(Dispatchers.Main) { SuspendActions(progress, this@runSpeedTest).run() }
}

/** 1 = finished (result notification, broadcast, analytics), 2 = failed; both stop the service. */
fun SpeedTestService.showSpeedTestNotification(kind: Int) {
    SpeedTestNotifier(kind, null, this).invoke(null, null)
}
