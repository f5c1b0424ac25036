package app.core

import android.view.inputmethod.InputMethodManager
import com.dalrinia.vpn.ui.AccountLinkActivity

/** Posted work of the account-link screen: 0 opens the scanner, 1 shows the keyboard for the code field. */
class ViewActionRunnable(private val activity: AccountLinkActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        if (kind == 0) {
            activity.launchScanner()
        } else {
            activity.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(activity.binding.etCode, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
