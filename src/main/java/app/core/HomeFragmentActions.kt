/*
 * Maps an action code to a HomeFragment reaction. 0 hides progress and flags an invalid config. 1
 * and 3 restart alerts and reset auto-setup. 2 raises the speed notice. 4 confirms an import and
 * refreshes status. 5 reports a failed import. Any other code updates subscriptions and reloads
 * the server list.
 */
package app.core

import android.view.View
import com.dalrinia.vpn.handler.AngConfigManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.HomeFragment

internal suspend fun HomeFragment.homeFragmentAction(action: Int) {
    when (action) {
        // Codes 0, 1 and 3 do nothing while binding is null. Code 5 needs the fragment to be
        // added.
        0 -> if (binding != null) {
            binding!!.layoutProgressBar.visibility = View.GONE
            requireContext().toast(R.string.invalid_config_format)
        }
        1, 3 -> if (binding != null) {
            startAlertsJob()
            AutoSetupState.reset()
        }
        2 -> viewModel.showLimitSpeedNotice.value = true
        4 -> {
            requireContext().toast(R.string.config_added_success)
            refreshSubscriptionStatus()
        }
        5 -> if (isAdded) {
            requireContext().toast(R.string.import_failed_enable_vpn)
        }
        else -> {
            AngConfigManager.updateConfigViaSubAll()
            viewModel.reloadServerList()
        }
    }
}
