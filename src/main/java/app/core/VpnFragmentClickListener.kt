/*
 * Handles the clicks on the VPN fragment's banner and buttons: switching to the paywall tab,
 * opening bypass zones, the location picker or the website, the web cabinet or Telegram, and
 * installing updates. The in-app update path keeps its state on the fragment (`isDownloading`,
 * `updateFile`, `cabinetJob`) and drives the banner views through `binding`.
 */
package app.core

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.VpnFragment
import kotlinx.coroutines.launch

/** Click listener for [VpnFragment]; [action] selects what a click does. */
class VpnFragmentClickListener(
    private val payload: VpnFragment,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // `action` 7 and any unlisted value fall through to the Telegram branch.
        when (action) {
            // The safe cast turns the click into a no-op when the host activity is not
            // `SimpleConnectActivity`.
            0 -> (payload.activity as? com.dalrinia.vpn.ui.SimpleConnectActivity)?.showPaywallTab()
            1 -> payload.startActivity(android.content.Intent(payload.requireContext(), com.dalrinia.vpn.ui.BypassZonesActivity::class.java))
            2 -> VpnLocationLabels.openLocationPicker(payload.requireContext())
            3 -> {
            // Installs an already downloaded update, otherwise starts downloading it.
            val f = payload
            // While a download is running, repeated taps do nothing. With no file and no
            // `downloadUrl`, the tap also does nothing.
            if (!f.isDownloading) {
                if (f.updateFile != null) {
                    f.installUpdate()
                } else {
                    val dl = f.downloadUrl
                    if (dl != null) {
                        // The flag is raised before launching so that a second tap cannot start a
                        // parallel download. It is cleared only after `downloadUpdate` returns.
                        f.isDownloading = true
                        f.binding?.apply {
                            progressBar.visibility = android.view.View.VISIBLE
                            progressBar.progress = 0
                            statusText.text = f.getString(R.string.update_downloading, 0)
                            statusText.visibility = android.view.View.VISIBLE
                            cancelButton.visibility = android.view.View.GONE
                            f.startBrandGlow()
                            val ctx = f.requireContext().applicationContext
                            val dir = f.requireContext().cacheDir
                            // `elapsedRealtime` is monotonic, so the start time handed to the
                            // download is unaffected by wall-clock changes.
                            val start = android.os.SystemClock.elapsedRealtime()
                            // The job is stored in `cabinetJob` and runs in the view lifecycle
                            // scope, so it is cancelled when the fragment's view is destroyed.
                            f.cabinetJob = f.viewLifecycleOwner.lifecycleScope.launch {
                                // Progress reaches the banner through VpnFragmentCallback's Int branch.
                                f.updateFile = f.downloadUpdate(dl, ctx, dir, start, VpnFragmentCallback(f, 6))
                                // A null result from `downloadUpdate` counts as failure: the
                                // spinner hides and the failure text replaces the progress text.
                                f.isDownloading = false
                                f.binding?.progressBar?.visibility = android.view.View.GONE
                                if (f.updateFile != null) f.installUpdate()
                                else f.binding?.statusText?.text = f.getString(R.string.update_failed)
                            }
                        }
                    }
                }
            }
        }
            4 -> payload.installUpdate()
            5 -> try {
            val url = "https://" + StringTable.getWebsiteDomain() + "/"
            payload.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
        } catch (e: Exception) { LogHelper2.warn("open site failed: ", e.message, "VpnFragment") }
            6 -> {
            // The button stays disabled until the launcher's `onDone` re-enables it, which blocks
            // double opening.
            view?.isEnabled = false
            com.dalrinia.vpn.handler.WebCabinetLauncher.open(
                payload.requireActivity(),
                payload.viewLifecycleOwner.lifecycleScope,
                source = "plate",
                onDone = { view?.isEnabled = true },
            )
        }
            else -> com.dalrinia.vpn.handler.TelegramUpgradeLauncher.openBotViaServiceTunnel(
            activity = payload.requireActivity(),
            scope = payload.viewLifecycleOwner.lifecycleScope,
            destinationUrl = com.dalrinia.vpn.handler.CabinetLinksConfig.telegramUrl
                ?: com.dalrinia.vpn.handler.CardUpgradeLauncher.cachedTelegram().url,
            source = "plate",
        )
        }
    }
}
