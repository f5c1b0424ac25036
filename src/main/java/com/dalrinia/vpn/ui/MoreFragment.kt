/*
 * Builds a settings screen: onViewCreated attaches click handlers that open activities, flip
 * stored preferences or pass an integer code to MoreMenuClickListener, and fills labels from
 * stored state. Every handler first checks the shared busy flag; within this class only the repair
 * card sets it, and resetBusyFlag clears it. Permission rows are redrawn in onResume, after each
 * system permission result and at the end of onViewCreated. Repair selects the first TrustTunnel
 * server whose subscription is not bundled and, if the tunnel was running, stops and restarts the
 * service. Helpers that can run after the view is gone return early when binding is null.
 */
package com.dalrinia.vpn.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.core.EdgeInsets
import app.core.FragmentMoreNewBinding
import app.core.BrowserLauncher
import app.core.MoreMenuClickListener
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.handler.CabinetLinksConfig
import com.dalrinia.vpn.handler.DeadLocationPrefs
import com.dalrinia.vpn.handler.EntryRace
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.SettingsManager
import com.dalrinia.vpn.handler.TrustTunnelServiceManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionActivity
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoreFragment : Fragment() {
    /**
     * Non-null only from onCreateView until onDestroyView. The binding!! calls in onViewCreated
     * depend on that window, and async callers must check for null first.
     */
    @JvmField var binding: FragmentMoreNewBinding? = null
    val viewModel: MainViewModel by activityViewModels()

    /**
     * While true, every click handler on this screen ignores taps. It is public and is cleared
     * through resetBusyFlag, both after repair and at the end of saveSubscriptionUrl.
     */
    @JvmField var busy = false

    // Notification status
    @JvmField val notificationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                // If denied, refresh status UI as well (e.g. to show "denied" state)
                updatePermissionStatus()
            } else {
                updatePermissionStatus()
            }
        }

    // VPN status
    @JvmField val vpnLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            // After returning from system dialog just refresh status
            updatePermissionStatus()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMoreNewBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views; later callbacks see null and skip UI work.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Catches changes made outside the app, such as notification settings altered on the
        // system page opened by cardNotifications.
        updatePermissionStatus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Apply the window insets to the scroll container.
        EdgeInsets.applyTo(viewLifecycleOwner, binding!!.moreScroll)

        // Theme segmented control (only for sites that allow the user to choose between two variants).
        if (SettingsManager.themeChoiceAvailable()) {
            // updateThemeSegments runs before recreate so the tapped segment changes at once;
            // recreate then rebuilds the activity so the stored theme takes effect.
            binding!!.segThemeLight.setOnClickListener {
                if (!busy) {
                    SettingsManager.setLightTheme(true)
                    updateThemeSegments()
                    requireActivity().recreate()
                }
            }
            binding!!.segThemeDark.setOnClickListener {
                if (!busy) {
                    SettingsManager.setLightTheme(false)
                    updateThemeSegments()
                    requireActivity().recreate()
                }
            }
            updateThemeSegments()
        } else {
            binding!!.cardThemeContainer.setVisibility(View.GONE)
        }

        // Language selector -> LanguageSelectActivity.
        binding!!.cardLanguage.setOnClickListener { if (!busy) MoreMenuClickListener(this, 12).onClick(it) }
        // Read once per view creation from the stored language preference.
        updateLanguageLabel()

        binding!!.cardNotifications.setOnClickListener {
            // Opens the system notification page for this package; on return onResume refreshes
            // the notification row.
            if (!busy) startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            )
        }

        binding!!.cardUpdateServers.setOnClickListener { if (!busy) MoreMenuClickListener(this, 14).onClick(it) }

        // Auto-reconnect switch reflects the stored preference; the whole card toggles it.
        binding!!.switchAutoReconnect.setChecked(DeadLocationPrefs.INSTANCE.autoReconnectEnabled)
        // The new value is the negation of what the switch shows; it is written to the switch and
        // to DeadLocationPrefs together.
        binding!!.cardAutoReconnect.setOnClickListener {
            if (!busy) {
                val checked = !binding!!.switchAutoReconnect.isChecked
                binding!!.switchAutoReconnect.setChecked(checked)
                DeadLocationPrefs.INSTANCE.autoReconnectEnabled = checked
            }
        }

        // Cabinet links: each row toggles its own link setting.
        val config = CabinetLinksConfig
        binding!!.rowCabinetLinkWeb.setOnClickListener {
            if (!busy) {
                // Only the user choice is toggled; updateCabinetLinks then redraws both switches
                // from the config, so the switches never hold their own state.
                config.userWeb = !config.userWeb
                updateCabinetLinks()
            }
        }
        binding!!.rowCabinetLinkTelegram.setOnClickListener {
            if (!busy) {
                config.userTelegram = !config.userTelegram
                updateCabinetLinks()
            }
        }
        updateCabinetLinks()
        // Rows are drawn first from the values already held, then redrawn after refresh completes.
        // The coroutine belongs to the view lifecycle and is cancelled with the view;
        // updateCabinetLinks also returns early on a null binding.
        viewLifecycleOwner.lifecycleScope.launch { config.refresh(); updateCabinetLinks() }

        binding!!.cardRestoreAccountData.setOnClickListener { if (!busy) MoreMenuClickListener(this, 16).onClick(it) }

        binding!!.cardRestoreSubscription.setVisibility(View.GONE)
        binding!!.cardRestoreSubscription.setOnClickListener {
            if (!busy) MoreMenuClickListener(this, 17).onClick(it)
        }

        binding!!.cardWelcomeGuide.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), OnboardingActivity::class.java)) }

        // Account
        binding!!.cardAccount.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), SubscriptionActivity::class.java)) }

        binding!!.cardLinkAccounts.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), AccountLinkActivity::class.java)) }

        binding!!.cardGiftCertificate.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), GiftCertificateActivity::class.java)) }

        binding!!.cardBypassZones.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), BypassZonesActivity::class.java)) }

        binding!!.cardAppBypassContainer.setVisibility(View.GONE)
        binding!!.cardAppBypass.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), AppBypassActivity::class.java)) }

        binding!!.cardVpnLocation.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), VpnLocationActivity::class.java)) }

        binding!!.cardAbout.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), AboutMenuActivity::class.java)) }

        binding!!.cardLegal.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), LegalActivity::class.java)) }

        // The build names no Telegram chat or channel address, so both cards stay hidden.
        binding!!.cardTelegramChat.setVisibility(View.GONE); binding!!.cardTelegramChannel.setVisibility(View.GONE)
        binding!!.cardTelegramChat.setOnClickListener {
            if (!busy) MoreMenuClickListener(this, 0).onClick(it)
        }
        binding!!.cardTelegramChannel.setOnClickListener {
            if (!busy) MoreMenuClickListener(this, 1).onClick(it)
        }

        // Speed test only when the build ships it.
        if (ProtectionSync.enabledInBuild && DistributionConfig.hasSpeedTest) {
            binding!!.cardSpeedTest.setOnClickListener { if (!busy) MoreMenuClickListener(this, 2).onClick(it) }
        } else {
            binding!!.cardSpeedTest.setVisibility(View.GONE)
            binding!!.dividerSpeedTest.setVisibility(View.GONE)
        }

        binding!!.cardSpeedTestHistory.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), SpeedTestHistoryActivity::class.java)) }

        binding!!.cardStatistics.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), StatisticsActivity::class.java)) }

        binding!!.cardNotificationHistory.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), NotificationHistoryActivity::class.java)) }

        binding!!.cardVpnPermission.setOnClickListener {
            // VpnService.prepare returns null when consent is already held, so the system dialog
            // is launched only when consent is still needed.
            if (!busy) VpnService.prepare(requireContext())?.let { vpnLauncher.launch(it) }
        }

        binding!!.cardNotifPermission.setOnClickListener {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions the
            // tap does nothing, and the row is disabled there anyway.
            if (!busy && Build.VERSION.SDK_INT >= 33) notificationLauncher.launch("android.permission.POST_NOTIFICATIONS")
        }

        binding!!.btnActivatePromo.setOnClickListener {
            if (!busy) {
                // A null or whitespace-only field trims to an empty string, and then nothing
                // happens. Otherwise the spinner is shown before the code is handed to
                // MoreMenuClickListener.
                val code = binding!!.etPromoCode.text?.toString()?.trim().orEmpty()
                if (code.isNotEmpty()) {
                    binding!!.promoProgress.visibility = View.VISIBLE
                    MoreMenuClickListener(this, 9).onClick(it)
                }
            }
        }

        binding!!.cardDiagnostics.setOnClickListener { if (!busy) startActivity(Intent(requireContext(), DiagnosticsActivity::class.java)) }

        // "Repair connection": re-activate the user's own subscription and restart the tunnel with it.
        binding!!.cardRepairConnection.setOnClickListener {
            if (!busy) {
                // The application context is taken before suspending so the toast does not need
                // the fragment's own context.
                val ctx = requireContext().applicationContext
                // The flag and the disabled card are set before the coroutine starts, so further
                // taps on any card are ignored until the finally block clears them.
                busy = true
                binding!!.cardRepairConnection.isEnabled = false
                binding!!.ivRepairChevron.visibility = View.GONE
                binding!!.progressRepair.visibility = View.VISIBLE
                binding!!.tvRepairDesc.setText(R.string.tt_repair_in_progress_desc)
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // The toast appears only if repair returns normally; an exception skips
                        // it, but the finally block still restores the card.
                        withContext(Dispatchers.Main) { repairConnectionEntry() }
                        Toast.makeText(
                            ctx,
                            getString(R.string.tt_repair_personal_resumed),
                            Toast.LENGTH_LONG
                        ).show()
                    } finally {
                        // Runs even if the view is destroyed first and the scope is cancelled, so
                        // busy is always cleared on this fragment instance.
                        resetBusyFlag()
                        hideRepairProgress()
                    }
                }
            }
        }

        // Version hint — read package version, no hardcoding
        try {
            // getPackageInfo throws when the package name is unknown; the catch then leaves the
            // version label empty.
            val pi = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            val ver = pi.versionName
            binding!!.tvVersion.setText("Version $ver (Site Version)")
        } catch (_: Exception) {
            binding!!.tvVersion.setText("")
        }

        // Initial VPN status fetch
        updatePermissionStatus()
    }

    /**
     * Exactly one segment is marked. For example, isLightTheme = true makes the light segment
     * selected, bold and given the thumb background, while the dark segment loses its background
     * and turns normal weight.
     */
    fun updateThemeSegments() {
        val b = binding ?: return
        val isLight = SettingsManager.isLightTheme
        listOf<Pair<android.widget.TextView, Boolean>>(
            b.segThemeLight to isLight,
            b.segThemeDark to !isLight
        ).forEach { (tv, on) ->
            tv.isSelected = on
            if (on) tv.setBackgroundResource(R.drawable.bg_theme_segment_thumb) else tv.background = null
            tv.setTypeface(null, if (on) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
    }

    // Show the current language on the Settings row (falls back to the system-default entry).
    fun updateLanguageLabel() {
        if (binding == null) return
        // A missing context or key yields "", which matches the first LANGUAGES entry. A code not
        // in the list also falls back to LANGUAGES[0]; for example "de" maps to
        // R.string.language_de.
        val code = context?.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
            ?.getString("selected_language", "") ?: ""
        val (_, labelRes) = LANGUAGES.firstOrNull { it.first == code } ?: LANGUAGES[0]
        binding!!.tvCurrentLanguage.setText(getString(labelRes))
    }

    /**
     * Compares URLs only up to '#'; substringBefore returns the whole string when there is no '#'.
     * For example, stored "a#1" and new "a#2" both normalize to "a", so the stored item's url
     * becomes "a#2" and is re-encoded. An identical URL writes nothing, and only the first match
     * is considered. With no match, a new enabled, auto-updating item is stored under a new id.
     */
    suspend fun saveSubscriptionUrl(newUrl: String) {
        // Match an existing subscription by its URL without the '#' fragment.
        val manager = MmkvManager
        val subs = manager.decodeSubscriptions()
        val normalized = newUrl.substringBefore('#', newUrl)
        val existing = subs.firstOrNull { (_, item) ->
            item.url.substringBefore('#', item.url) == normalized
        }
        if (existing != null) {
            if (existing.second.url != newUrl) {
                existing.second.url = newUrl
                manager.encodeSubscription(existing.first, existing.second)
            }
        } else {
            val item = SubscriptionItem(
                remarks = DistributionConfig.subscriptionDisplayName,
                url = newUrl,
                enabled = true,
                autoUpdate = true,
                allowInsecureUrl = true
            )
            MmkvManager.encodeSubscription(BrowserLauncher.newId(), item)
        }

        // All subscriptions are updated on the IO dispatcher, then the busy flag is cleared on
        // Main, even when nothing was written.
        withContext(Dispatchers.IO) {
            AngConfigManager.updateConfigViaSubAll()
        }
        withContext(Dispatchers.Main) {
            resetBusyFlag()
        }
    }

    /**
     * Walks the stored server list in order and skips any entry without a config, of another type,
     * without a subscription id, whose subscription is missing, or whose subscription URL is
     * bundled. The first server that passes is selected, and the loop ends there whether or not a
     * restart follows. If none passes, nothing changes.
     */
    suspend fun repairTunnel(isRepair: Boolean) {
        val manager = MmkvManager
        val subs = manager.decodeSubscriptions()

        for (guid in manager.decodeServerList()) {
            val cfg = MmkvManager.decodeServerConfig(guid) ?: continue
            if (cfg.configType != EConfigType.TRUSTTUNNEL) continue
            val subId = cfg.subscriptionId ?: continue
            val sub = subs.firstOrNull { it.first == subId }?.second ?: continue
            if (BundledConfigs.isBundledUri(sub.url)) continue

            MmkvManager.setSelectServer(guid)

            // A restart needs isRepair plus the stored "tt_vpn_was_running" flag, and a context,
            // which exists only while the fragment is attached.
            if (isRepair && MmkvManager.decodeSettingsBool("tt_vpn_was_running")) {
                val appCtx = context?.applicationContext
                if (appCtx != null) {
                    Log.w(
                        "MoreFragment",
                        "Repair: restarting tunnel so the personal profile actually takes over"
                    )
                    // Order matters: EntryRace runs before the stop. The stop waits up to 3000 ms,
                    // and any exception from it is swallowed so the restart still happens. After a
                    // 500 ms pause the service is started on Main.
                    EntryRace.beforeLeavingServiceChannel(appCtx)
                    try {
                        TrustTunnelServiceManager.stopServiceAndWait(appCtx, 3000L, "repair_restart")
                    } catch (_: Exception) {}
                    delay(500)
                    withContext(Dispatchers.Main) {
                        TrustTunnelServiceManager.startService(appCtx)
                    }
                }
            }
            break
        }
    }

    /**
     * Called only by the repair card handler, which always asks for a restart check.
     */
    suspend fun repairConnectionEntry() {
        repairTunnel(isRepair = true)
    }

    // Show/hide and check the cabinet-links rows; hide the whole card if none is allowed.
    private fun updateCabinetLinks() {
        // Rows follow the allowed flags, and the card is shown if either row is allowed. For
        // example, allowedWeb = false and allowedTelegram = true hides the web row and keeps the
        // card; both false hides the card. Switch states are set even on hidden rows.
        val b = binding ?: return
        val config = CabinetLinksConfig
        b.rowCabinetLinkWeb.setVisibility(if (config.allowedWeb) View.VISIBLE else View.GONE)
        b.rowCabinetLinkTelegram.setVisibility(if (config.allowedTelegram) View.VISIBLE else View.GONE)
        b.switchCabinetLinkWeb.setChecked(config.userWeb)
        b.switchCabinetLinkTelegram.setChecked(config.userTelegram)
        b.cardCabinetLinks.setVisibility(if (config.allowedWeb || config.allowedTelegram) View.VISIBLE else View.GONE)
    }

    fun showInfo(message: String) {
        // With no context after detach, the message is silently dropped.
        context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Reverses the progress state set by the repair card handler and re-enables the card; does
     * nothing once the view is gone.
     */
    fun hideRepairProgress() {
        val b = binding ?: return
        b.progressRepair.visibility = View.GONE
        b.ivRepairChevron.visibility = View.VISIBLE
        b.tvRepairDesc.setText(R.string.settings_repair_connection_desc)
        b.cardRepairConnection.isEnabled = true
    }

    fun resetBusyFlag() {
        busy = false
    }

    // Refresh the VPN and notification permission rows.
    private fun updatePermissionStatus() {
        // Returning on a null binding keeps calls made after onDestroyView, such as a late
        // permission result, from touching views.
        if (binding == null) return
        val context = requireContext()
        // A granted row turns the ok colour and is disabled and dimmed to 0.6 alpha. Otherwise it
        // uses the attention colour and stays tappable at full alpha.
        if (VpnConsentGateActivity.hasVpnPermission(context)) {
            binding!!.tvVpnPermissionStatus.setText(getString(R.string.settings_vpn_permission_granted))
            binding!!.tvVpnPermissionStatus.setTextColor(requireContext().getColor(R.color.theme_ok_fg))
            binding!!.cardVpnPermission.isEnabled = false
            binding!!.cardVpnPermission.alpha = 0.6f
        } else {
            binding!!.tvVpnPermissionStatus.setText(getString(R.string.settings_vpn_permission_setup))
            binding!!.tvVpnPermissionStatus.setTextColor(requireContext().getColor(R.color.theme_attn_fg))
            binding!!.cardVpnPermission.isEnabled = true
            binding!!.cardVpnPermission.alpha = 1.0f
        }
        // On API 33+ there are three states: granted; rationale true, meaning the user declined an
        // earlier request, shown as denied; otherwise the not-asked label. Each branch returns so
        // the pre-13 code below does not overwrite the row.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED
            ) {
                binding!!.tvNotifPermissionStatus.setText(getString(R.string.settings_notification_granted))
                binding!!.tvNotifPermissionStatus.setTextColor(requireContext().getColor(R.color.theme_ok_fg))
                binding!!.cardNotifPermission.isEnabled = false
                binding!!.cardNotifPermission.alpha = 0.6f
                return
            }
            if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                binding!!.tvNotifPermissionStatus.setText(getString(R.string.settings_notification_denied))
                binding!!.tvNotifPermissionStatus.setTextColor(requireContext().getColor(R.color.theme_err_fg))
            } else {
                binding!!.tvNotifPermissionStatus.setText(getString(R.string.settings_notification_not_asked))
                binding!!.tvNotifPermissionStatus.setTextColor(requireContext().getColor(R.color.theme_attn_fg))
            }
            binding!!.cardNotifPermission.isEnabled = true
            binding!!.cardNotifPermission.alpha = 1.0f
            return
        }
        // Before Android 13 notifications need no runtime permission.
        binding!!.tvNotifPermissionStatus.setText(getString(R.string.settings_notification_granted))
        binding!!.tvNotifPermissionStatus.setTextColor(requireContext().getColor(R.color.theme_ok_fg))
        binding!!.cardNotifPermission.isEnabled = false
        binding!!.cardNotifPermission.alpha = 0.6f
    }

    companion object {
        // Language code ("" = system default) to its display-name string resource.
        val LANGUAGES: List<Pair<String, Int>> = listOf(
            "" to R.string.language_system,
            "en" to R.string.language_en,
            "ru" to R.string.language_ru,
            "hy" to R.string.language_hy,
            "ar" to R.string.language_ar,
            "bn" to R.string.language_bn,
            "de" to R.string.language_de,
            "es" to R.string.language_es,
            "fa" to R.string.language_fa,
            "fr" to R.string.language_fr,
            "it" to R.string.language_it,
            "pt" to R.string.language_pt,
            "vi" to R.string.language_vi,
            "zh" to R.string.language_zh
        )
    }
}
