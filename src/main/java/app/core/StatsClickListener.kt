/*
 * Handles clicks for a StatisticsFragment and picks the action by the index fixed at construction.
 * Indexes 0 and 1 clear the selection on chart30d, 2 opens the Telegram upgrade bot, and any other
 * index opens the web cabinet at "pricing".
 */
package app.core

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.TelegramUpgradeLauncher
import com.dalrinia.vpn.handler.WebCabinetLauncher
import com.dalrinia.vpn.ui.StatisticsFragment

class StatsClickListener(val fragment: StatisticsFragment, val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0, 1 -> {
                val chart = fragment.binding?.chart30d
                // If chart is null, selectedIndex reads as null, which is not -1; the block then
                // runs but its safe calls do nothing. Otherwise the chart is redrawn only when a
                // selection was actually cleared.
                if (chart?.selectedIndex != -1) {
                    chart?.selectedIndex = -1
                    chart?.invalidate()
                }
            }
            // Both launchers get the view's lifecycle scope, so their work is tied to the
            // fragment's view and not to the fragment itself.
            2 -> {
                fragment.activity?.let { activity -> TelegramUpgradeLauncher.openBotViaServiceTunnel(activity, fragment.viewLifecycleOwner.lifecycleScope, CardUpgradeLauncher.cachedTelegram().url) }
            }
            else -> {
                fragment.activity?.let { activity -> WebCabinetLauncher.open(activity, fragment.viewLifecycleOwner.lifecycleScope, to = "pricing") }
            }
        }
    }
}
