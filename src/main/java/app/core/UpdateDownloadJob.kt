/*
 * Downloads an update APK for a VpnFragment once the VPN connection is awaited, then reflects the
 * outcome in the fragment's views and state. The download runs on the IO dispatcher with a
 * fragment progress callback. Success stores the file in updateFile, reports its size and shows
 * the install button. Failures other than cancellation are reported with a trimmed message.
 */
package app.core

import android.content.Context
import android.util.Log
import android.view.View
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun VpnFragment.updateDownloadJob(
    channel: Long,
    url: String,
    appContext: Context,
    targetFile: File
) {
    try {
        awaitVpnConnection()

        val result = withContext(Dispatchers.IO) {
            downloadApk(
                this@updateDownloadJob,
                url,
                appContext,
                targetFile,
                channel,
                VpnFragmentCallback(this@updateDownloadJob, 6),
            )
        }
        // Fragment je možda uništen dok je download trajao
        if (binding == null) return
        updateFile = result
        reportDownloadResult("ok", null, result.length(), channel)
        binding!!.progressBar.progress = 100
        binding!!.statusText.text = getString(R.string.update_ready)
        binding!!.btnInstallUpdate.visibility = View.VISIBLE
        isDownloading = false
        updateInstallState()
        refreshViews()
    } catch (e: Exception) {
        Log.e("VpnFragment", "Download failed", e)
        // Cancellation is not reported, but the views below still show the failure text.
        if (e !is CancellationException) {
            val message = e.message
            // A null message becomes empty, so the detail is the exception class name, ": ", then
            // at most 120 characters.
            reportDownloadResult(
                "failed",
                e.javaClass.simpleName + ": " + (message ?: "").take(120),
                null,
                channel
            )
        }
        // The binding may be gone if the view was destroyed during the download.
        binding?.let {
            it.statusText.text = getString(R.string.update_failed)
            it.progressBar.visibility = View.GONE
        }
        isDownloading = false
    }
}
