package app.core

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.dalrinia.vpn.ui.SimpleConnectActivity
import kotlinx.coroutines.CoroutineScope

/** Runs the action of a tapped home card. */
object CardClickHandler {
    fun open(activity: FragmentActivity, scope: CoroutineScope, card: HomeCardModel) {
        val action = card.action ?: card.carousel?.action ?: return
        if (action.type == "paywall") {
            (activity as? SimpleConnectActivity)?.showPaywallTab()
            return
        }
        // A link (deep link or web page) opens in whatever handles it; the mirror is the fallback address.
        for (url in listOfNotNull(action.value, action.mirror).filter { it.isNotBlank() }) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return
            } catch (e: Exception) {
                Log.w("CardClickHandler", "cannot open $url: ${e.message}")
            }
        }
    }
}
