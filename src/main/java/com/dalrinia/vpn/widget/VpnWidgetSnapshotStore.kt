package com.dalrinia.vpn.widget

import android.content.Context
import com.google.gson.Gson

/** The last widget snapshot, kept as JSON in its own preferences file; unreadable data counts as none. */
object VpnWidgetSnapshotStore {
    private const val PREFS = "vpn_widget"
    private const val KEY = "snapshot"
    private val gson = Gson()

    fun read(context: Context): VpnWidgetSnapshot? = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.let { gson.fromJson(it, VpnWidgetSnapshot::class.java) }
            // A snapshot stored without a status (older data) is not trusted.
            ?.takeIf { @Suppress("SENSELESS_COMPARISON") (it.vpnStatus != null) }
    } catch (e: Exception) {
        null
    }

    fun save(context: Context, snapshot: VpnWidgetSnapshot) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(snapshot)).apply()
    }
}
