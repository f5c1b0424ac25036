package app.core

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.AccountLinkActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity

class SubscriptionWatcher(
    private val manager: SubscriptionManager,
    private val activity: SimpleConnectActivity
) {
    // Start watching needsReauth - if true, redirect to AccountLinkActivity
    suspend fun watchNeedsReauth() {
        // The collection runs until the surrounding coroutine is cancelled. Only a true value
        // acts; false is ignored.
        manager.needsReauth.collect { needsReauth ->
            if (needsReauth) {
                // Redirect to account link screen
                val intent = Intent(activity, AccountLinkActivity::class.java)
                activity.startActivity(intent)
                // The connect screen is finished so Back does not return to it after the redirect.
                activity.finish()
            }
        }
    }

    // Start watching needsContactSupport - show contact support dialog
    suspend fun watchNeedsContactSupport() {
        manager.needsContactSupport.collect { needsContact ->
            if (needsContact) {
                // Show contact support dialog
                activity.showContactSupportDialog(manager)
            }
        }
    }

    // Watches needsReauth while the activity is at least STARTED
    suspend fun runReauthWatch() {
        // Collection is cancelled below STARTED and restarted on return, so no redirect starts
        // while the activity is stopped.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            watchNeedsReauth()
        }
    }

    // Watches needsContactSupport while the activity is at least STARTED
    suspend fun runContactSupportWatch() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            watchNeedsContactSupport()
        }
    }
}
