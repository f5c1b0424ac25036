package app.core

import android.content.Context
import android.content.Intent
import java.io.Serializable

/**
 * Messages between the UI and the VPN service as app-local broadcasts: "key" holds the message
 * code, "content" its text.
 */
object ForegroundServiceHelper {
    private const val ACTION_UI = "com.dalrinia.vpn.site.action.activity"
    private const val ACTION_SERVICE = "com.dalrinia.vpn.site.action.service"

    private fun send(context: Context, action: String, what: Int, content: Serializable?) {
        try {
            val intent = Intent(action).setPackage(context.packageName)
            intent.putExtra("key", what)
            intent.putExtra("content", content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            android.util.Log.w("ForegroundServiceHelper", "send failed: " + e.message)
        }
    }

    /** To the screens. */
    @JvmStatic fun postState(context: Context, what: Int, content: String?) = send(context, ACTION_UI, what, content)
    @JvmStatic fun sendToUi(context: Context, what: Int, content: Serializable?) = send(context, ACTION_UI, what, content)

    /** To the service. */
    @JvmStatic fun dispatch(what: Int, context: Context, content: String?) = send(context, ACTION_SERVICE, what, content)
    @JvmStatic fun sendToService(what: Int, context: Context, content: String?) = send(context, ACTION_SERVICE, what, content)
}
