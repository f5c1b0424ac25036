/*
 * Two suspend routines run for UI screens. The first asks the update endpoint and shows either the
 * update screen or a success toast. The second refreshes the speed-test screen's user, server and
 * CDN locations in a fixed order, then moves to the main thread. Each catches any Exception and
 * logs it.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.ui.CheckUpdateActivity
import com.dalrinia.vpn.ui.SpeedTestFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks for application updates and shows the result.
 */
internal suspend fun checkForUpdates(activity: CheckUpdateActivity, betaEnabled: Boolean) {
    try {
        // The version endpoint has no pre-release channel, so betaEnabled does not change the query.
        val results = ApiService.checkUpdate("android_site", 408)
        if (results.updateAvailable) {
            CheckUpdateActivity.showUpdateAvailable(activity, results)
        } else {
            ToastHelper2.custom(
                activity,
                activity.getString(R.string.update_already_latest_version),
                androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_check_white_24dp),
                activity.getColor(R.color.successColor),
                activity.getColor(R.color.defaultTextColor),
                0,
                true
            ).show()
        }
    } catch (e: Exception) {
        Log.e("com.example.vpn.site", "Failed to check for updates: ${e.message}")
        // When the exception has no message, the generic failure string is shown instead.
        ToastHelper2.makeText(0, activity, e.message ?: activity.getString(R.string.toast_failure)).show()
    }
}

suspend fun loadSpeedTestLocations(fragment: SpeedTestFragment) {
    try {
        // 1. Загружаем данные пользователя (IP/Local Location)
        val isActive = fragment.viewModel.vpnActive.value == true
        // The user fields are cleared before loadLocation, so nothing from an earlier run is left
        // behind if it throws or finds nothing. isActive is read once, so both steps see the same
        // VPN state.
        withContext(Dispatchers.IO) {
            fragment.userLatitude = null
            fragment.userLongitude = null
            fragment.userLabel = null
            fragment.deviceIp = null
            fragment.loadLocation(isActive)
        }
        
        // 2. Загружаем данные сервера (VPN Location)
        if (isActive) {
            withContext(Dispatchers.IO) {
                (VpnSuspendTask(fragment, null, 0) as suspend CoroutineScope.() -> Any?)(this)
            }
        } else {
            // With the VPN off there is no server location, so these fields are reset rather than
            // kept from an earlier connected run.
            fragment.serverLatitude = null
            fragment.serverLongitude = null
            fragment.serverLocation = null
            fragment.serverIp = null
        }
        
        // 3. Загружаем инфу по CDN (Cloudflare)
        SpeedTestFragment.`access$restoreCdnLocation`(fragment)

        // 4. Продолжаем на главном потоке
        withContext(Dispatchers.Main) {
            fragment.loadCloudflareTrace()
        }
    } catch (e: Exception) {
        // A failure in any step skips every later step, including the main-thread trace load.
        Log.e("SpeedTest", "Error fetching locations", e)
    }
}
