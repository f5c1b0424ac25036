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
                val routing = SpeedTestEngine.resolveRouting(allowPublicFallback = true)
                // Without an active VPN route, abort and report failure instead of measuring.
                if (routing is SpeedTestEngine.Routing.None) {
                    Log.e("SpeedTestService", "No active VPN — refusing to run background speed test")
                    withContext(Dispatchers.Main) { showSpeedTestNotification(2) }  // 2 = failed
                    return
                }

                fetchCloudflareTrace(routing)
                runSpeedTest(5)
                latency = SpeedTestEngine.measureLatency(routing)
                runSpeedTest(10)
                // Each progress value from download and upload is passed on to runSpeedTest.
                downloadSpeed = SpeedTestEngine.measureDownload(routing) { current ->
                    runSpeedTest(current)
                }
                uploadSpeed = SpeedTestEngine.measureUpload(routing) { current ->
                    runSpeedTest(current)
                }
                // An exception in any earlier step skips this save, so a partial measurement is
                // never stored.
                saveSpeedTestResult()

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
