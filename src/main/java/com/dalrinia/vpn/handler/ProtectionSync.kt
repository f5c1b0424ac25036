package com.dalrinia.vpn.handler

import android.content.Context
import app.core.DeviceIds
import app.core.LogHelper
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.ProtectionResponse
import com.dalrinia.vpn.subscription.ProtectionStatsRequest
import com.dalrinia.vpn.subscription.SecureAuthStore
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.dalrinia.vpn.subscription.getProtection
import com.dalrinia.vpn.subscription.sendProtectionStats
import com.dalrinia.vpn.subscription.setProtection

/**
 * Syncs the DNS-protection (ads / trackers / adult blocking) state and the daily
 * filtering stats with the backend, and reconnects the tunnel when the protection
 * upstreams change.
 */
object ProtectionSync {
    private const val TAG = "ProtectionSync"
    private const val STATS_EVERY_MS = 60L * 60L * 1000L          // hourly stats flush

    /**
     * Build switch for the DNS-protection feature. When false, [onAppOpen],
     * [onConnected] and [sendStatsIfDue] do nothing.
     */
    val enabledInBuild = true

    /**
     * ISO yyyy-MM-dd in the device's default time zone.
     */
    fun today(): String = LocalDate.now().toString()

    /** Toggle [kind] ON/OFF, persist the new state and apply a changed DNS.
     *  [screen] is the origin tag reported with `dns_protection_toggle` analytics;
     *  it doesn't affect behaviour. */
    suspend fun toggle(context: Context, kind: ProtectionKind, enabled: Boolean, screen: String = "tab"): ProtectionResponse {
        // Unlike load(), a missing token throws instead of returning null.
        val token = SecureAuthStore.getToken() ?: throw IllegalStateException("no token")
        // Only the toggled kind is sent; the other two are null.
        val res = ApiService.setProtection(
            today(),
            if (kind == ProtectionKind.ADS) enabled else null,
            if (kind == ProtectionKind.TRACKERS) enabled else null,
            if (kind == ProtectionKind.ADULT) enabled else null,
            token
        )
        Asmo360AnalyticsApi.reportInteraction(
            event = "dns_protection_toggle",
            state = when (kind) {
                ProtectionKind.ADS -> "ads"
                ProtectionKind.TRACKERS -> "trackers"
                ProtectionKind.ADULT -> "adult"
            },
            result = if (enabled) "on" else "off",
            context = mapOf("screen" to screen, "premium" to res.available)
        )
        // A failed response is not persisted, but the DNS refetch still runs.
        if (res.success) saveState(res)
        applyNewDns(context, token, "protection_toggle")
        return res
    }

    /**
     * On app open: flush the daily stats buffer and, once per process, reload the
     * protection state. Call from an async site.
     */
    suspend fun onAppOpen(context: Context) = withContext(Dispatchers.IO) {
        if (!enabledInBuild) return@withContext   // “дополнительной защиты” — функционал выключен
        // Flush the local filtering buffer every foreground.
        sendStats(context, force = true)
        // Self-heal check: a filter is active but no protection upstream is set,
        // so refetch the config and reconnect. At most once per process.
        if (!dnsCheckedThisProcess.compareAndSet(false, true)) return@withContext
        val s = load() ?: return@withContext
        if (anyActive(s) && ProtectionDns.current() == null) {
            val token = SecureAuthStore.getToken() ?: return@withContext
            applyNewDns(context, token, "protection_dns_missing")
        }
    }

    /** True once onAppOpen's hygiene check ran in this process — makes it a no-op
     *  for the rest of the process lifetime. */
    private val dnsCheckedThisProcess = java.util.concurrent.atomic.AtomicBoolean(false)

    /** On every connect: flush the daily filtering buffer. */
    suspend fun onConnected(context: Context) = withContext(Dispatchers.IO) {
        if (!enabledInBuild) return@withContext   // “дополнительной защиты” — функционал выключен
        sendStats(context, force = true)
    }

    /** Sends the stats while the tunnel is running, subject to the hourly throttle. */
    suspend fun sendStatsIfDue(context: Context) {
        if (enabledInBuild && V2RayServiceManager.isRunningPersistent()) {
            sendStats(context, false)
        }
    }

    /** Every account-scoped storage key, removed by [wipeAccount]. */
    val ACCOUNT_KEYS = listOf(
        "protection_dns_v1",
        "protection_days_v1",
        "protection_filter_active",
        KEY_LAST_STATS,
        KEY_STATE
    )

    /**
     * Account teardown: wipe every account-scoped protection key so one account's
     * filter settings don't stay behind, and reset the per-process DNS check.
     */
    fun wipeAccount(remove: (String) -> Unit = { MmkvManager.removeSettings(it) }) {
        // Each removal is isolated so one failing key doesn't stop the rest from being wiped.
        ACCOUNT_KEYS.forEach { runCatching { remove(it) } }
        // Lets the next onAppOpen run the DNS check again for the new account.
        dnsCheckedThisProcess.set(false)
    }

    /**
     * GET protection state and persist it when successful.
     * Returns null without a token or on error.
     */
    suspend fun load(): ProtectionResponse? {
        val token = SecureAuthStore.getToken() ?: return null
        return try {
            ApiService.getProtection(today(), token).also {
                if (it.success) saveState(it)
            }
        } catch (e: Exception) {
            LogHelper.logError(e, "load failed: ", TAG)
            null
        }
    }

    /**
     * Refetch the personal config; when that succeeded and the current
     * [ProtectionDns] upstreams changed, reconnect the tunnel.
     */
    private suspend fun applyNewDns(context: Context, token: String, reason: String) {
        // Captured before the refetch so a change made by the refetch itself can be detected.
        val before = ProtectionDns.current()
        val config = PersonalConfigRefetch.refetch(token, reason)
        val after = ProtectionDns.current()
        // A failed refetch (null) never reconnects, even if the upstreams differ.
        if (config != null && before != after) {
            reconnect(context)
        }
    }

    /** Reconnect only a RUNNING tunnel: enqueue the reconnect worker, then stop
     *  the service directly. */
    private fun reconnect(context: Context) {
        if (!V2RayServiceManager.isRunningPersistent()) return
        try {
            // Waits at most 3 s for the enqueue result. A timeout or error is only logged, and the
            // service is stopped anyway.
            ReconnectWorker.enqueue(context).result.get(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            LogHelper.logError(e, "reconnect: worker enqueue not confirmed: ", TAG)
        }
        V2RayServiceManager.stopVService(context, "protection_dns")
    }

    private fun saveState(res: ProtectionResponse) {
        runCatching {
            // Persist failures are swallowed; the cache just stays stale.
            MmkvManager.encodeSettings(KEY_STATE, com.google.gson.Gson().toJson(res))
        }
    }

    /**
     * Flush the daily filtering buffer to the backend — at most once per hour.
     *
     * @param force bypass the hourly throttle (e.g. on app foreground).
     */
    private suspend fun sendStats(context: Context, force: Boolean) {
        try {
            val now = System.currentTimeMillis()
            val last = MmkvManager.decodeSettingsLong(KEY_LAST_STATS, 0L)
            // Skip only when a previous send is recorded and under an hour old. A stored 0 (never
            // sent) or a time later than now (clock moved back) counts as due. Example: last = now
            // − 30 min skips; last = now + 5 min sends.
            val due = !force && (last in 1..now) && (now - last) < STATS_EVERY_MS
            if (due) return

            val drained = ProtectionDayStore.toRequestDays(ProtectionDayStore.load(), LocalDate.now())
            // An empty buffer returns without touching the timestamp, so the next non-empty buffer
            // is sent right away.
            if (drained.isEmpty()) return

            val token = SecureAuthStore.getToken() ?: return
            ApiService.sendProtectionStats(
                token,
                ProtectionStatsRequest(
                    deviceId = DeviceIds.deviceId(context),
                    days = drained
                )
            )
            // Written only after the send returned, so a failed send is retried on the next call
            // instead of waiting an hour.
            MmkvManager.encodeSettings(KEY_LAST_STATS, now)
        } catch (e: Exception) {
            LogHelper.logError(e, "stats failed: ", TAG)
        }
    }

    /** True if ANY enabled filter is currently active (the "protection on" gate). */
    fun anyActive(r: ProtectionResponse): Boolean {
        // Without canToggle, no filter counts as active, whatever its enabled flag.
        if (!r.canToggle) return false
        val ads = r.ads?.enabled == true
        val trk = r.trackers?.enabled == true
        // A null active flag counts as active; only an explicit false disables adult filtering.
        val adult = r.adult?.enabled == true && r.adult.active != false
        return ads || trk || adult
    }

    /** Last persisted protection state (offline fallback), or null. */
    fun cachedState(): ProtectionResponse? = runCatching {
        // A blank stored value counts as absent.
        MmkvManager.decodeSettingsString(KEY_STATE)?.takeIf { it.isNotBlank() }?.let {
            com.google.gson.Gson().fromJson(it, ProtectionResponse::class.java)
        }
    }.getOrNull()

    const val KEY_LAST_STATS = "protection_stats_sent_ts"
    const val KEY_STATE = "protection_state_v1"
}
