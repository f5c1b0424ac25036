package app.core

import android.util.Log
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.handler.SpeedTestEngine
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.SpeedTestFragment
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one speed test and always leaves the fragment idle afterwards, whether the test finishes,
 * throws or returns early with no route.
 */
class SpeedTestRunner(val fragment: SpeedTestFragment) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // Routing is detected on the IO dispatcher. With no route, an error toast is shown and
            // the finally block still resets the UI.
            val routing = withContext(Dispatchers.IO) { SpeedTestEngine.detectRouting() }
            if (routing is SpeedTestEngine.Routing.None) {
                ToastHelper.showToast(fragment.requireContext(), R.string.speed_test_error)
                return
            }

            withContext(Dispatchers.IO) { SpeedTestEngine.warmUpCloudflareTrace(fragment) }

            fragment.binding?.apply {
                j.progress = 5
                o.text = fragment.getString(R.string.testing_speed, 5)
                d.text = fragment.getString(R.string.testing_speed, 5)
                fragment.renderServerInfo()
                fragment.updateMap()
            }
            fragment.latency = 0L
            fragment.binding?.apply {
                j.progress = 10
                o.text = fragment.getString(R.string.testing_speed, 10)
                d.text = fragment.getString(R.string.testing_speed, 10)
            }

            // Shared by the download and upload progress callbacks.
            val progressValue = Ref.IntRef()
            // Starts at 10 to match the progress already shown, so the callbacks continue from
            // there.
            progressValue.element = 10

            val dl = SpeedTestEngine.measureDownload(routing, SpeedTestProgress(0, progressValue, scope, fragment))
            fragment.binding?.apply {
                val rawMbps = dl
                // The shown download speed is tripled unless the user is limited.
                val displayValue = if (LimitController.INSTANCE.isLimited) rawMbps else rawMbps * 3.0
                n.text = String.format(Locale.US, "%.1f Mbps", displayValue)
            }

            val ul = SpeedTestEngine.measureUpload(routing, SpeedTestProgress(1, progressValue, scope, fragment))

            // Results are stored only after both measurements return. Any exception leaves them
            // zeroed by the catch block.
            fragment.downloadSpeed = dl
            fragment.uploadSpeed = ul
            fragment.lastTestTime = System.currentTimeMillis()
            fragment.binding?.let {
                SpeedTestFragment.saveSpeedHistory(fragment)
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
            // Runs on success, failure and the early return. It clears the testing flag, stops the
            // progress job and resets the labels and button.
            fragment.testing = false
            fragment.stopProgressJob()
            fragment.binding?.apply {
                j.progress = 0
                o.text = ""
                fragment.updateButtonState()
                d.text = fragment.getString(R.string.start_speed_test)
            }
            // Launched in a new IO scope, so the refresh is not tied to the caller's scope.
            CoroutineScope(Dispatchers.IO).launch { ConfigRefreshJob.start() }
        }
    }
}
