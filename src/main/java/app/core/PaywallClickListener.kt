package app.core

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.LimitController
import com.dalrinia.vpn.handler.TelegramUpgradeLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.home.PaywallBottomSheet

/**
 * Handles clicks on the paywall sheet's controls, choosing the branch by an integer action code
 * fixed at construction: plan choice, legal pages, the Telegram upgrade, promo code entry, or
 * dismissal.
 */
class PaywallClickListener(
    private val sheet: PaywallBottomSheet,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> sheet.selectPlan("yearly")
            // The three legal pages share the base URL and differ only in the tab query parameter.
            1 -> sheet.openUrl(StringTable.baseUrl() + "/information?tab=terms-of-service")
            2 -> sheet.openUrl(StringTable.baseUrl() + "/information?tab=privacy-policy")
            3 -> sheet.openUrl(StringTable.baseUrl() + "/information?tab=refund-policy")
            // Codes 4 to 6 are accepted but do nothing.
            4, 5, 6 -> Unit
            7 -> sheet.selectPlan("monthly")
            8 -> {
                // Without an attached activity this branch does nothing, and the sheet's
                // dismissible flag stays unchanged.
                sheet.activity?.let {
                    val hostActivity = it
                    val progressBar = sheet.view?.findViewById<ProgressBar>(R.id.sheetPaywallProgress)
                    // The sheet is marked non-dismissible before the launch starts, and nothing in
                    // this listener sets it back.
                    sheet.nonDismissible = true
                    // The progress bar is null when the sheet has no view, so onDone hides it only
                    // when it was found.
                    TelegramUpgradeLauncher.openBotViaServiceTunnel(
                        hostActivity, sheet.lifecycleScope,
                        CardUpgradeLauncher.cachedTelegram().url,
                        // The launcher itself falls back from the tg:// link to the https one.
                        onDone = { progressBar?.visibility = View.GONE },
                    )
                }
            }
            9 -> sheet.applyPromoCode()
            else -> {
                // Dismiss button: report the dismissal, then close the sheet
                val context = sheet.requireContext()
                // Any code outside 0 to 9 lands here too, so unknown codes also report and
                // dismiss. The source tag is early during onboarding, limit when LimitController
                // or LimitStateTelemetry report a limit, otherwise manual; for example, a limited
                // user outside onboarding is tagged limit.
                Asmo360AnalyticsApi.reportStageAsync(context, "paywall_dismissed")
                Asmo360AnalyticsApi.reportInteraction(
                    event = "paywall_dismissed",
                    context = sheet.buildAnalyticsParams() + ("source" to if (sheet.onboarding) "early"
                        else if (LimitController.INSTANCE.isLimited() || LimitStateTelemetry.isBlocked()) "limit"
                        else "manual"),
                )
                sheet.dismiss()
            }
        }
    }
}
