/*
 * Runs one speed test for a SpeedTestFragment. It resolves routing on the IO dispatcher, runs
 * CloudflareTraceProbe, then measures download and upload in that order, updating the fragment's
 * progress views and result fields along the way. Both measurements report through
 * SpeedTestProgress callbacks that share one IntHolder. Any exception zeroes the results and shows
 * an error. The finally block always clears the testing flag, resets the progress UI and button,
 * and starts a background ConfigRefreshJob.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.handler.SpeedTestEngine
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.SpeedTestFragment
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpeedTestRunner(val fragment: SpeedTestFragment) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // Routing depends on whether the view model reports the VPN as active; a null value
            // counts as inactive.
            val routing = withContext(Dispatchers.IO) { SpeedTestEngine.resolveRouting(fragment.getViewModel().vpnActive.value == true) }
            // With no route the test stops here, but the finally block still resets the flag and
            // the UI.
            if (routing is SpeedTestEngine.Routing.None) {
                ToastHelper.showToast(fragment.requireContext(), R.string.speed_test_error)
                return
            }

            withContext(Dispatchers.IO) { CloudflareTraceProbe(fragment, null, 1).invoke(this, null) }

            // binding is null once the view is gone, so each UI update is skipped instead of
            // failing, while the measurements themselves still run.
            fragment.binding?.apply {
                progressBar.progress = 5
                tvProgressText.text = fragment.getString(R.string.testing_speed, 5)
                btnStartTest.text = fragment.getString(R.string.testing_speed, 5)
                fragment.renderServerInfo()
                fragment.updateMap()
            }
            fragment.latency = 0L
            fragment.binding?.apply {
                progressBar.progress = 10
                tvProgressText.text = fragment.getString(R.string.testing_speed, 10)
                btnStartTest.text = fragment.getString(R.string.testing_speed, 10)
            }

            // Shared by the download and upload progress callbacks.
            // Starts at 10 to match the progress already shown, so the callbacks continue from
            // there.
            val progressValue = IntHolder(10)

            val dl = SpeedTestEngine.measureDownload(routing, progressCallback(SpeedTestProgress(progressValue, scope, fragment, null, 0)))
            fragment.binding?.apply {
                val rawMbps = dl
                // The shown download speed is tripled unless the user is limited.
                val displayValue = if (LimitController.INSTANCE.isLimited) rawMbps else rawMbps * 3.0
                tvDownloadSpeed.text = String.format(Locale.US, "%.1f Mbps", displayValue)
            }

            // The upload callback gets the same progressValue, so its progress starts from
            // whatever value the download phase reached.
            val ul = SpeedTestEngine.measureUpload(routing, progressCallback(SpeedTestProgress(progressValue, scope, fragment, null, 1)))

            // The raw measured values are stored here, not the displayed download figure.
            fragment.downloadSpeed = dl
            fragment.uploadSpeed = ul
            fragment.lastTestTime = System.currentTimeMillis()
            // History is saved and results rendered only while the view still exists.
            fragment.binding?.let {
                SpeedTestFragment.`access$saveSpeedHistory`(fragment)
                fragment.renderResults()
            }
        } catch (e: Exception) {
            Log.e("SpeedTest", "Speed test failed", e)
            fragment.downloadSpeed = 0.0
            fragment.uploadSpeed = 0.0
            fragment.latency = 0
            fragment.binding?.let {
                fragment.context?.let { ctx -> ToastHelper.showToast(ctx, R.string.speed_test_error) }
                fragment.renderResults()
            }
        } finally {
            fragment.testing = false
            fragment.stopProgressJob()
            fragment.binding?.apply {
                progressBar.progress = 0
                tvProgressText.text = ""
                fragment.updateButtonState()
                btnStartTest.text = fragment.getString(R.string.start_speed_test)
            }
            // This uses a new scope with no link to the caller, so the job keeps running after
            // this method returns or after the fragment's scope is cancelled.
            CoroutineScope(Dispatchers.IO).launch { ConfigRefreshJob(8)(this) }
        }
    }
}

/** SpeedTestProgress is a suspend lambda of one Float (a 0..1 fraction) written as a Function2; the engine takes it as such. */
@Suppress("UNCHECKED_CAST")
private fun progressCallback(progress: SpeedTestProgress) = progress as suspend (Float) -> Unit
