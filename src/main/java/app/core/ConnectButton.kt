/*
 * Handles the connect button and the limit-reached dialog for a hosting fragment. onConnectClick
 * runs its checks in a fixed order: stuck-bundle recovery, then an account mismatch check between
 * the saved server config and the logged-in user, then a selected server, then the consent gate in
 * VPN mode, and only then startVpn. Both recovery paths set connectionState to "connecting" and
 * return early, so they do not call startVpn themselves. startVpn records analytics and a
 * per-instance attempt count before asking the view model to connect.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.handler.ForeignVpn
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.StuckConfigRecovery
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectButton(
    val fragment: Fragment,
    val viewModel: MainViewModel,
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent>,
) : ConnectActions {

    /**
     * Including the host fragment's class name lets logs from different screens be told apart.
     */
    private val tag = "ConnectButton/${fragment::class.java.simpleName}"

    /**
     * Guards against launching a second account recovery while one is still running; it is cleared
     * only after recover returns.
     */
    private var reprovisioning = false

    /**
     * Counts startVpn calls for this instance only and starts at zero for each new ConnectButton.
     */
    private var attemptCount = 0

    fun onConnectClick() {
        val ctx = fragment.context ?: return
        if (StuckConfigRecovery.isStuckOnBundle()) {
            Log.w(tag, "Connect tap while stuck on bundle — attempting personal-config recovery first")
            viewModel.connectionState.value = "connecting"
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                StuckConnectRecoveryJob(ctx, this@ConnectButton).run()
            }
            return
        }
        if (!reprovisioning) {
            val currentGuid = MmkvManager.selectServer
            val currentConfig = currentGuid?.let { MmkvManager.decodeServerConfig(it) }
            val connectedUserPrefix = com.dalrinia.vpn.subscription.SecureAuthStore.getUserId()
            // Only usernames shaped like "user-<number>" are compared: "user-42" yields 42, while
            // any other form yields null and skips the check.
            val connectedUserId = currentConfig?.username?.takeIf { it.startsWith("user-") }?.removePrefix("user-")?.toIntOrNull()
            // For example, config user 42 with logged-in user 7 triggers recovery; if either side
            // is unknown, the connect continues.
            if (connectedUserId != null && connectedUserPrefix != null && connectedUserId != connectedUserPrefix) {
                Log.w(tag, "Account desync: config user-$connectedUserId != logged-in user-$connectedUserPrefix — re-provisioning before connect")
                reprovisioning = true
                viewModel.connectionState.value = "connecting"
                fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    StuckConfigRecovery.recover(ctx, "account_desync", true)
                    reprovisioning = false
                }
                return
            }
        }
        val selectedGuid = MmkvManager.selectServer
        if (selectedGuid.isNullOrEmpty()) {
            ToastHelper.show(ctx, R.string.no_servers_available)
            return
        }
        ForeignVpn.userTakesOver(ctx)
        // A missing mode counts as "VPN"; any other mode skips the permission gate and connects at
        // once.
        val pref = MmkvManager.decodeSettingsString("pref_mode") ?: "VPN"
        if (pref != "VPN") {
            startVpn(ctx)
            return
        }
        val activity = fragment.activity
        if (activity == null) {
            Log.w(tag, "no host activity — cannot open the permission gate")
            return
        }
        // startVpn runs here only when request returns true.
        if (VpnConsentGateActivity.request(activity, vpnPermissionLauncher)) {
            startVpn(ctx)
        }
    }

    fun showLimitDialog() {
        val ctx = fragment.context ?: return
        val status = viewModel.detailedStatusLive.value
            ?: (viewModel.serverStatusLive.value as? com.dalrinia.vpn.subscription.DetailedStatusResponse)
        // The status falls back to serverStatusLive when that holds a DetailedStatusResponse.
        val denied = status?.vpnDeniedReason
        // The dialog is suppressed only when the status is known and either has no limits or gives
        // a denial reason other than "limit_exhausted"; a null status still lets the dialog show.
        if (status != null &&
            (!status.hasLimits || (denied != null && denied != "limit_exhausted"))
        ) {
            android.util.Log.w("ConnectButton", "limit dialog suppressed: hasLimits=${status.hasLimits} reason='${denied ?: "absent"}'")
            return
        }
        if (com.dalrinia.vpn.handler.ClientPolicy.INSTANCE.showLimitSpeedNotice) {
            val resetIso = status?.limits?.resetsAt
            // This placeholder appears in the message when the reset time is absent or cannot be
            // parsed.
            var localTime = "—"
            if (resetIso != null && resetIso.isNotBlank()) {
                try {
                    val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                    // Only a trailing Z is read as UTC; otherwise the time is parsed in the
                    // device's default zone.
                    if (resetIso.trim().endsWith('Z')) parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    // The clock time is formatted in the first app-selected locale, or in the
                    // device default when none is set.
                    val appLocales = AppCompatDelegate.getApplicationLocales()
                    val formatter = java.text.SimpleDateFormat(
                        "HH:mm",
                        (if (appLocales.isEmpty) null else appLocales.get(0)) ?: java.util.Locale.getDefault()
                    )
                    // Fractional seconds and the Z are cut off so the text matches the parser
                    // pattern.
                    val date = parser.parse(resetIso.substringBefore('.').substringBefore('Z'))
                    localTime = formatter.format(date)
                } catch (_: Exception) { }
            }
            androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle(R.string.limit_reached_dialog_title)
                .setMessage(ctx.getString(R.string.limit_reached_dialog_message, localTime))
                .setPositiveButton(R.string.upgrade_to_premium) { _, _ ->
                    // Explicit class and package so the intent resolves to this app's MainActivity.
                    fragment.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            setClass(fragment.requireContext(), SimpleConnectActivity::class.java)
                            setPackage(fragment.requireContext().packageName)
                            status?.upgradeUrl
                                ?.takeIf { it.isNotBlank() }
                                ?.let { data = Uri.parse(it) }
                        }
                    )
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }


    fun startVpn(ctx: Context) {
        com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportStageAsync(ctx, "connect_attempted")
        // Each call is reported to analytics and to the outcome tracker with the incremented
        // number, so the third call sends "3".
        attemptCount += 1
        com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportInteractionWithNet(
            ctx.applicationContext,
            "connect_attempt",
            extra = mapOf("attemptNumber" to attemptCount.toString()),
        )
        com.dalrinia.vpn.handler.ConnectOutcomeTracker.onAttemptStarted(ctx, attemptCount)
        com.dalrinia.vpn.handler.Asmo360AnalyticsApi.reportInteraction(
            "vpn_toggle_tapped",
            "on",
            "started",
        )
        viewModel.connect(ctx.applicationContext, false)
        // The suffix-bypass check runs in the view's lifecycle scope after connect is requested,
        // so it is cancelled if the view is destroyed first.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            viewModel.autoEnableSuffixBypassIfNeeded(fragment.requireContext().applicationContext)
        }
    }


}
