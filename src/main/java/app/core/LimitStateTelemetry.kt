package app.core

import com.dalrinia.vpn.handler.MmkvManager

/** Whether the daily limit currently blocks the tunnel, kept across restarts. */
object LimitStateTelemetry {
    private const val KEY = "limit_state_blocked"
    @JvmStatic fun isBlocked(): Boolean = MmkvManager.decodeSettingsBool(KEY)
    @JvmStatic fun setBlocked(blocked: Boolean) { MmkvManager.encodeSettings(KEY, blocked) }
}
