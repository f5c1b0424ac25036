/*
 * Maps download progress 0 to 1 onto 10 to 55, and upload onto 55 to 100, for runSpeedTest; for
 * example, download 0.5 gives 10 + 22 = 32.
 */
package app.core

import com.dalrinia.vpn.service.SpeedTestService

suspend fun SpeedTestService.reportLowerHalf(speedTestService: SpeedTestService, downloadProgress: Float) {
    speedTestService.run { runSpeedTest(10 + (downloadProgress * 45).toInt()) }
}

suspend fun SpeedTestService.reportUpperHalf(speedTestService: SpeedTestService, uploadProgress: Float) {
    speedTestService.run { runSpeedTest(55 + (uploadProgress * 45).toInt()) }
}
