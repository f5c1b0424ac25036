/*
 * Reports the network state that NetworkStates derives from the system ConnectivityManager:
 * readState returns it on demand, and handleIntent pushes a fresh state through publish for each
 * connectivity-change broadcast.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

class NetworkStateObserver(
    context: Context,
    listener: StateListener
) : BroadcastObserver(context, listener) {

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun readState() = NetworkStates.stateOf(connectivityManager)

    override fun createIntentFilter(): IntentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
    override fun handleIntent(intent: Intent) {
         // Intents with any other action are ignored, so only connectivity changes lead to a
         // publish.
         if (intent.action != "android.net.conn.CONNECTIVITY_CHANGE")
             return
        TrackerLogger.get()
        publish(NetworkStates.stateOf(connectivityManager))

    }
}
