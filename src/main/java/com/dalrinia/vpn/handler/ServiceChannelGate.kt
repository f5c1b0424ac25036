/*
 * Decides when the fallback channel may be raised and, through two timed windows, when it may
 * serve API calls. mayRaise lets accounts that are still registering or have no session through
 * directly, and opens a five-minute human window for sign-in or repair callers who have an
 * account. mayRaiseForLostConfig admits a session holder only after storage, personal-server, VPN
 * and network-error checks, then at most three times a day with a fifteen-minute pause, opening a
 * one-minute window. mayUseK3ForApi reads both windows, and observePersonal and closeConfigLost
 * close them early.
 */
package com.dalrinia.vpn.handler

import android.os.SystemClock
import android.util.Log
import app.core.LoginCooldown
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback

object ServiceChannelGate {

    /**
     * Tags passed to mayRaise and reported as detail; only SIGN_IN and REPAIR_BUTTON can open the
     * human window.
     */
    object Caller {
        const val CONNECT_BUTTON = "connect_button"
        const val SIGN_IN = "sign_in"
        const val RESTRICTED_AREA_INIT = "restricted_area_init"
        const val REPAIR_BUTTON = "repair_button"

        const val SUBSCRIPTION_RECOVERY = "subscription_recovery"
        const val CONFIG_LOST = "config_lost"
        const val UNSPECIFIED = "unspecified"
    }

    private const val TAG = "ServiceChannelGate"

    const val CONFIG_LOST_WINDOW_MS: Long = 60_000L
    private const val CONFIG_LOST_PAUSE_MS = 15 * 60 * 1000L

    private const val CONFIG_LOST_MAX = 3
    private val HUMAN_CALLERS = setOf(Caller.SIGN_IN, Caller.REPAIR_BUTTON)

    /**
     * Stored value is comma-separated wall-clock stamps of past lost-config raises.
     */
    private const val CONFIG_LOST_KEY = "k3_config_lost_raises"

    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /**
     * Both window ends are elapsedRealtime values, so wall-clock changes don't stretch or cut
     * them; zero means closed.
     */
    @Volatile
    private var configLostUntil: Long = 0L

    @Volatile
    private var humanAllowedUntil: Long = 0L

    private const val HUMAN_API_WINDOW_MS: Long = 5 * 60 * 1000L

    /**
     * Sentinel distinct from null, so a recorded null credential differs from nothing recorded
     * yet.
     */
    private val NOT_SEEN = Any()
    @Volatile
    private var personalAtOpen: Any? = NOT_SEEN

    /**
     * Only a non-null value that differs counts: "a" to null is no change, null to "a" is.
     */
    fun personalChanged(openAt: String?, now: String?): Boolean =
        now != null && now != openAt

    private const val UNREADABLE = "\u0000unreadable"

    /**
     * A throwing store yields the sentinel, so a failed read is told apart from an absent token
     * (null).
     */
    private fun readToken(): String? = try {
        SecureAuthStore.getToken()
    } catch (e: Exception) {
        UNREADABLE
    }

    /**
     * Only probes readability; the result of hasPersonalServer is discarded.
     */
    private fun personalUnreadable(): Boolean = try {
        StuckConfigRecovery.hasPersonalServer()
        false
    } catch (e: Exception) {
        Log.w(TAG, "server list unreadable: ${e.message}")
        true
    }

    /**
     * A missing key gives one empty piece and so an empty list; non-numeric entries are dropped.
     */
    private fun loadRaises(): List<Long> =
        (MmkvManager.decodeSettingsString(CONFIG_LOST_KEY) ?: "")
            .split(',')
            .mapNotNull { it.trim().toLongOrNull() }

    private fun saveRaises(stamps: List<Long>) {
        MmkvManager.encodeSettings(
            CONFIG_LOST_KEY,
            stamps.joinToString(","),
        )
    }

    private fun isRegistering(): Boolean = !MmkvManager.hasCompletedInitSetup()

    /**
     * A read failure counts as having a session; a blank token still counts as a session when a
     * mirrored user id is stored.
     */
    private fun hasNoSession(): Boolean {
        val token = try {
            SecureAuthStore.getToken()
        } catch (e: Exception) {
            Log.w(TAG, "token unreadable, treating as an existing session: ${e.message}")
            return false
        }
        if (!token.isNullOrBlank()) return false
        return MmkvManager.decodeMirroredUserId() == null
    }

    @Synchronized
    fun mayRaiseForLostConfig(error: Throwable): Boolean {
        val rawToken = readToken()
        val tokenUnreadable = rawToken == UNREADABLE
        val invalid = !rawToken.isNullOrBlank()
        // The first matching check names the denial; null means all passed and only the rate limit
        // remains. A null or blank token is denied as no session.
        val reason: String? = when {
            tokenUnreadable -> "config_lost_storage_unreadable"
            invalid && personalUnreadable() -> "config_lost_storage_unreadable"
            invalid && StuckConfigRecovery.hasPersonalServer() -> "config_lost_has_personal"
            invalid && (V2RayServiceManager.isRunningPersistent() ||
                TrustTunnelServiceManager.isRunning()) -> "config_lost_vpn_up"
            invalid && !ServiceAccountFallback.isNetworkError(error) ->
                "config_lost_not_unreachable"
            invalid -> null
            else -> "config_lost_no_session"
        }

        val now = System.currentTimeMillis()
        // Wall-clock time is used because the stamps are stored across reboots, when
        // elapsedRealtime restarts.
        val raises = if (reason == null) configLostRaisesAllowing(loadRaises(), now) else null
        val allowed = reason == null && raises != null
        val effectiveReason = when {
            reason != null -> reason
            allowed -> "config_lost"
            else -> "config_lost_rate_limited"
        }

        if (allowed) {
            // Saving the pruned list plus now discards stamps older than a day or in the future.
            saveRaises(raises!!.plus(now))
            configLostUntil = SystemClock.elapsedRealtime() + CONFIG_LOST_WINDOW_MS
            // Clear the shared cooldown timestamp.
            LoginCooldown.lastLoginAt = 0L
        }
        Log.w(TAG, "mayRaiseForLostConfig = $allowed ($effectiveReason)")
        // A telemetry failure is swallowed so the decision is still returned.
        try {
            Asmo360AnalyticsApi.reportCritical(
                stage = "k3_suppressed_returning_user",
                reason = effectiveReason,
                detail = Caller.CONFIG_LOST,
                result = if (allowed) "allow" else "deny",
            )
        } catch (e: Exception) {
            Log.w(TAG, "gate telemetry failed: ${e.message}")
        }
        return allowed
    }

    /**
     * Null means denied. With now 10:00 and stamps 08:00 and 09:50, the last is 10 minutes old,
     * under the 15-minute pause, so null; with only 08:00, [08:00] comes back.
     */
    fun configLostRaisesAllowing(raises: List<Long>, now: Long): List<Long>? {
        val recent = raises.filter { t -> t <= now && (now - t) < DAY_MS }
        if (recent.size >= CONFIG_LOST_MAX) return null
        if (recent.isNotEmpty() && (now - recent.maxOrNull()!!) < CONFIG_LOST_PAUSE_MS) return null
        return recent
    }

    fun inHumanWindow(): Boolean =
        android.os.SystemClock.elapsedRealtime() < humanAllowedUntil

    @Synchronized
    fun observePersonal(current: String?): Boolean {
        if (!inHumanWindow()) return false
        if (personalAtOpen === NOT_SEEN) {
            personalAtOpen = current
            return false
        }
        if (!personalChanged(personalAtOpen as String?, current)) return false
        humanAllowedUntil = 0L
        personalAtOpen = NOT_SEEN
        Log.w(TAG, "human window closed early: a new personal credential arrived")
        return true
    }

    fun mayRaise(caller: String): Boolean {
        val registering = isRegistering()
        val noSession = hasNoSession()
        // Without an account or session a human caller already passes as registering or noSession.
        val humanStuck = caller in HUMAN_CALLERS && !noSession && !registering

        val allow = registering || noSession || humanStuck
        val reason = when {
            registering -> "no_account_yet"
            noSession -> "has_no_session"
            humanStuck -> "human_stuck_with_account"
            else -> "has_session"
        }
        // Each human raise restarts the five-minute window.
        if (humanStuck) {
            humanAllowedUntil =
                android.os.SystemClock.elapsedRealtime() + HUMAN_API_WINDOW_MS
            // observePersonal records the personal credential on its next call.
            personalAtOpen = NOT_SEEN
            // Clear the shared cooldown timestamp.
            LoginCooldown.lastLoginAt = 0L
        }
        Log.w(TAG, "mayRaise($caller) = $allow ($reason)")
        try {
            Asmo360AnalyticsApi.reportCritical(
                stage = "k3_suppressed_returning_user",
                reason = reason,
                detail = caller,
                result = if (allow) "allow" else "deny",
            )
        } catch (e: Exception) {
            Log.w(TAG, "gate telemetry failed: ${e.message}")
        }
        return allow
    }

    fun mayUseK3ForApi(): Boolean {
        val now = SystemClock.elapsedRealtime()
        return openWithoutAccount() ||
            now < humanAllowedUntil ||
            now < configLostUntil
    }

    fun closeConfigLost() {
        // The cooldown timestamp is cleared only when an open window is actually closed.
        if (configLostUntil == 0L) return
        configLostUntil = 0L
        LoginCooldown.lastLoginAt = 0L
    }

    fun openWithoutAccount(): Boolean = isRegistering() || hasNoSession()
}
