package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.handler.MmkvManager

/**
 * Keeps the server-sent network policy (poll and backoff intervals, the backend direct IP) in
 * the settings store, so pollers use the last known values across restarts.
 */
object NetworkPolicyStore {
    private const val KEY_POLL_ACTIVE = "net_policy_poll_active_s"
    private const val KEY_BACKOFF_MAX = "net_policy_backoff_max_s"
    private const val KEY_DIRECT_IP = "net_policy_backend_direct_ip"
    private const val DEFAULT_POLL_ACTIVE = 30L
    private const val DEFAULT_BACKOFF_MAX = 300L

    fun update(data: NetworkPolicyResponse) {
        data.pollActiveSeconds?.takeIf { it > 0 }?.let { MmkvManager.encodeSettings(KEY_POLL_ACTIVE, it.toLong()) }
        data.backoffMaxSeconds?.takeIf { it > 0 }?.let { MmkvManager.encodeSettings(KEY_BACKOFF_MAX, it.toLong()) }
        data.getFirstBackendIp()?.let { MmkvManager.encodeSettings(KEY_DIRECT_IP, it) }
    }

    /** A direct IP from remote config is used only until the server sends one. */
    fun seedBackendDirectIp(ip: String?) {
        if (!ip.isNullOrBlank() && MmkvManager.decodeSettingsString(KEY_DIRECT_IP).isNullOrBlank()) {
            MmkvManager.encodeSettings(KEY_DIRECT_IP, ip)
        }
    }

    fun getBackendDirectIp(): String? = MmkvManager.decodeSettingsString(KEY_DIRECT_IP)

    fun getPollActiveSeconds(): Long = MmkvManager.decodeSettingsLong(KEY_POLL_ACTIVE, DEFAULT_POLL_ACTIVE)

    fun getBackoffMaxSeconds(): Long = MmkvManager.decodeSettingsLong(KEY_BACKOFF_MAX, DEFAULT_BACKOFF_MAX)
}
