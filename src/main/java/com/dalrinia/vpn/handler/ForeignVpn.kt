/*
 * Detects whether a VPN network exists that this app does not own, using ConnectivityManager
 * capabilities and, from Android 10 (Q), each network's owner UID. userTakesOver stamps settings
 * keys in MmkvManager when the user asks for the VPN slot. heldByOtherApp reads the takeover stamp
 * and stays quiet for one minute after it, and foreignAtStart reads the foreign mark within a
 * three-minute window. claimKeptSlot consumes its armed flag on every call, so
 * tellIfToggleKeptSlot shows its notice at most once per takeover.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.core.ToastHelper
import com.dalrinia.vpn.site.R

/**
 * Tracks whether some other app currently holds the system VPN.
 */
object ForeignVpn {

    private const val KEY_FOREIGN_AT = "vpn_foreign_at_start"
    private const val KEY_KEPT_SLOT_ARMED = "vpn_kept_slot_armed"
    private const val KEY_FROM_TOGGLE = "vpn_foreign_from_toggle"
    private const val KEY_TAKEOVER_AT = "vpn_user_takeover_at"
    private const val KEY_CONSENT_SEEN = "vpn_consent_last_known_granted"

    // Mark live for this long after it appears.
    const val FOREIGN_MARK_WINDOW_MS: Long = 3 * 60_000

    // No "held" prompt for this long after the user themselves asks for the slot.
    private const val TAKEOVER_WINDOW_MS: Long = 60_000

    /**
     * Below Q the owner UID is not checked, so any VPN network counts as foreign unless
     * V2RayServiceManager reports running.
     */
    fun isActive(ctx: Context): Boolean {
        val mine = vpnNetworks(ctx)
        if (mine.isEmpty()) return false
        if (V2RayServiceManager.isRunning()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val myUid = android.os.Process.myUid()
            if (mine.any { it.ownerUid == myUid }) return false
        }
        return true
    }

    fun heldByOtherApp(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // Example: a takeover stamped 30000 ms ago falls inside 0..60000, so no "held" result is
        // given. A stamp later than now gives a negative difference and does not suppress.
        if (System.currentTimeMillis() - MmkvManager.decodeSettingsLong(KEY_TAKEOVER_AT) in 0..TAKEOVER_WINDOW_MS) {
            return false
        }
        val mine = vpnNetworks(ctx)
        if (mine.isEmpty()) return false
        val myUid = android.os.Process.myUid()
        return mine.none { it.ownerUid == myUid }
    }

    fun userTakesOver(ctx: Context, afterToggle: Boolean = false) {
        val now = System.currentTimeMillis()
        val held = isActive(ctx)
        MmkvManager.encodeSettings(KEY_TAKEOVER_AT, now)
        // Zero means no foreign mark, and markFresh always treats zero as stale.
        MmkvManager.encodeSettings(KEY_FOREIGN_AT, if (held) now else 0L)
        MmkvManager.encodeSettings(KEY_KEPT_SLOT_ARMED, held)
        MmkvManager.encodeSettings(KEY_FROM_TOGGLE, afterToggle)
    }

    fun consentGranted(ctx: Context): Boolean {
        // While a foreign VPN is active, prepare is skipped and the last recorded answer is
        // returned.
        if (isActive(ctx)) return MmkvManager.decodeSettingsBool(KEY_CONSENT_SEEN)
        return (VpnService.prepare(ctx.applicationContext) == null).also {
            MmkvManager.encodeSettings(KEY_CONSENT_SEEN, it)
        }
    }

    fun foreignAtStart(): Boolean {
        return markFresh(MmkvManager.decodeSettingsLong(KEY_FOREIGN_AT), System.currentTimeMillis())
    }

    internal fun markFresh(startedAtMs: Long, nowMs: Long): Boolean {
        if (startedAtMs <= 0L) return false
        // Example: start 100000 and now 250000 give 150000, which is within 180000, so the mark is
        // fresh.
        return (nowMs - startedAtMs) in 0..FOREIGN_MARK_WINDOW_MS
    }

    fun disarmKeptSlot() {
        MmkvManager.encodeSettings(KEY_KEPT_SLOT_ARMED, false)
    }

    fun claimKeptSlot(ctx: Context): Boolean {
        if (!MmkvManager.decodeSettingsBool(KEY_KEPT_SLOT_ARMED)) return false
        // The flag is cleared before the remaining checks, so a failed claim also uses it up.
        disarmKeptSlot()
        if (!foreignAtStart()) return false
        val mine = vpnNetworks(ctx)
        if (mine.isEmpty()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val myUid = android.os.Process.myUid()
            if (mine.any { it.ownerUid == myUid }) return false
        }
        return true
    }

    fun tellIfToggleKeptSlot(ctx: Context) {
        if (!MmkvManager.decodeSettingsBool(KEY_FROM_TOGGLE)) return
        if (!claimKeptSlot(ctx)) return
        val app = ctx.applicationContext
        ConnectNotice.otherVpnShown(app)
        // The toast is posted to the main looper, so this method can be called from any thread.
        Handler(Looper.getMainLooper()).post {
            ToastHelper.show(app, R.string.vpn_error_other_vpn_active)
        }
    }

    private fun vpnNetworks(ctx: Context): List<NetworkCapabilities> {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return emptyList()
        return try {
            cm.allNetworks
                .mapNotNull { cm.getNetworkCapabilities(it) }
                .filter { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
