/*
 * Routes every click on the account-link screen through one listener, where the action code fixed
 * at construction picks the branch in onClick. The branches toggle card visibility on the
 * activity's binding, start the Google link launcher, close the screen, load a QR link code, copy
 * or scan a code, submit a typed code after confirmation, or open the Telegram bot. The listener
 * keeps no state of its own, so all UI state is read from and written to the activity's binding.
 */
package app.core

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dalrinia.vpn.handler.TelegramUpgradeLauncher
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.AccountLinkActivity
import kotlinx.coroutines.launch

/**
 * Один класс-слушатель всех onClick AccountLinkActivity (action-код, логика — в when).
 */
internal class AccountLinkClickListener(
    private val activity: AccountLinkActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
                0 -> {
        // Информационная карточка — раскрытие/сворачивание
        val infoContent = activity.binding.layoutInfoContent
        val infoIcon = activity.binding.ivInfoExpand

        // Current visibility is the toggle state, so GONE or INVISIBLE both expand; the icon turns
        // to 180f when expanded and back to 0f when collapsed.
        if (infoContent.visibility == View.VISIBLE) {
            // Свернуть
            infoContent.visibility = View.GONE
            infoIcon.rotation = 0f
        } else {
            // Раскрыть
            infoContent.visibility = View.VISIBLE
            infoIcon.rotation = 180f
        }
    }
1 -> {
        activity.googleLinkLauncher.launch(GoogleLinkContracts.create(activity))
    }
2 -> {
        activity.googleLinkLauncher.launch(GoogleLinkContracts.create(activity))
    }
3 -> activity.finish()
4 -> {
        // Показ карточки QR и загрузка кода привязки
        val jwtToken = SubscriptionManager.getInstance(activity).getAuthToken() ?: return
        // The button is disabled here, and nothing in this listener enables it again.
        activity.binding.btnGetCode.isEnabled = false
        activity.binding.cardQrDisplay.visibility = View.VISIBLE
        activity.binding.cardEnterCode.visibility = View.GONE
        activity.binding.progressQr.visibility = View.VISIBLE
        activity.binding.ivQrCode.visibility = View.GONE
        activity.binding.tvShortCode.visibility = View.GONE
        // The request runs in the activity's lifecycleScope, so it is cancelled when the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            activity.generateLinkQr(jwtToken)
        }
    }
// This toggles the enter-code card, and the QR card is hidden on every click, whichever state
// results.
5 -> {
        // Enter Code — показать содержимое второй карточки
        activity.binding.cardEnterCode.visibility =
            if (activity.binding.cardEnterCode.visibility == View.VISIBLE) View.GONE
            else View.VISIBLE
        // Скрыть QR card если открыта
        activity.binding.cardQrDisplay.visibility = View.GONE
    }
6 -> AccountLinkActivity.copyMergeCode(activity)
7 -> activity.launchScanner()
8 -> {
        val code = activity.binding.etCode.text?.toString() ?: return
        // Gift codes are checked on the raw text before normalizing, and a handled gift code skips
        // the merge path.
        if (activity.handleGiftCode(code)) return
        val normalized = normalizeCode(code)
        if (normalized.isEmpty()) {
            ToastHelper2.make(0, activity, activity.getString(R.string.account_link_code_invalid)).show()
            return
        }
        // The merge code is only submitted from inside the confirmation callback.
        activity.confirmLink { activity.submitMergeCode(normalized) }
    }
else -> {
        // Any action other than 0–8 lands here, and the completion lambda enables the Telegram
        // button again.
        activity.binding.btnLinkTelegram.isEnabled = false
        TelegramUpgradeLauncher.openBotViaServiceTunnel(
            activity, activity.lifecycleScope
        ) { activity.binding.btnLinkTelegram.isEnabled = true }
    }
}
    }
}
