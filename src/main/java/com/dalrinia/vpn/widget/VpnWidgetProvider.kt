package com.dalrinia.vpn.widget

import app.core.BrowserLauncher

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import android.widget.RemoteViews

import androidx.appcompat.app.AppCompatDelegate

import com.dalrinia.vpn.handler.ConnectSeries
import com.dalrinia.vpn.handler.UserVpnIntent
import com.dalrinia.vpn.handler.V2RayServiceManager
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.SplashActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * App Widget provider — single class, three layouts (small / medium / large)
 * selected via overridden [size]. Keeps the bind/state logic in one place so
 * the three sizes stay in sync.
 *
 *   - `RemoteViews` are built synchronously from the cached snapshot; fetching
 *     and saving happen on [scope] (IO dispatcher).
 *   - Refresh and toggle taps send a [PendingIntent] targeting
 *     [WidgetActionActivity].
 *   - On onEnabled / onUpdate / VPN state broadcasts we kick [triggerFetch],
 *     which reads the cached snapshot, re-runs [VpnStatusDetector], fetches
 *     the IP info, saves it and broadcasts APPWIDGET_UPDATE to every widget.
 */
open class VpnWidgetProvider : AppWidgetProvider() {

    enum class Size { SMALL, MEDIUM, LARGE }

    /** Subclasses override; defaults to the medium layout. */
    open val size: Size = Size.MEDIUM

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.w(TAG, "${javaClass.simpleName}.onEnabled — first instance added")
        // force bypasses the 30-second freshness check, so a newly placed widget always gets a
        // fetch.
        triggerFetch(context, force = true)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive routes the standard widget actions to onEnabled and onUpdate, so only
        // the VPN state action needs handling below.
        super.onReceive(context, intent)
        Log.w(TAG, "${javaClass.simpleName}.onReceive action=${intent.action}")
        when (intent.action) {
            // VPN state broadcast — wait 2s, then re-fetch.
            "com.dalrinia.vpn.site.action.activity" -> {
                Log.w(TAG, "  → VPN state broadcast key=${intent.getIntExtra("key", 0)}")
                // onReceive returns right away. The wait and the fetch run later on the shared
                // scope.
                scope.launch(Dispatchers.IO) {
                    try {
                        delay(2_000L)
                    } catch (e: Exception) {
                    }
                    // The fetch still runs if the delay is interrupted, because the exception is
                    // swallowed above.
                    triggerFetch(context, force = true)
                }
            }
            else -> Unit  // APPWIDGET_UPDATE is dispatched to onUpdate by super.onReceive
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.w(TAG, "${javaClass.simpleName}.onUpdate ids=${appWidgetIds.size} size=$size")

        // Synchronous: render with whatever's in cache right now.
        renderFromCache(context, appWidgetManager, appWidgetIds)

        // Async: refresh the cache. When done, broadcastRefresh sends a new
        // APPWIDGET_UPDATE so the widgets re-render from the new snapshot.
        triggerFetch(context, force = false)
    }

    private fun renderFromCache(
        context: Context,
        appWidgetManager: AppWidgetManager,
        ids: IntArray,
    ) {
        // The stored IP is checked again on every render, so a bad value never reaches the screen
        // even if it sits in the store.
        val cached = sanitizeCachedSnapshot(VpnWidgetSnapshotStore.read(context))
        for (id in ids) {
            appWidgetManager.updateAppWidget(id, buildViews(context, cached))
        }
    }

    private fun sanitizeCachedSnapshot(snapshot: VpnWidgetSnapshot?): VpnWidgetSnapshot? {
        if (snapshot == null) return null
        // Never show a cached IP that doesn't pass the public-IP check.
        if (snapshot.ip != null && VpnWidgetIpFetcher.sanitizePublicIp(snapshot.ip) == null) {
            // Only the IP is blanked. Status and location from the snapshot are still shown.
            return snapshot.copy(ip = null)
        }
        return snapshot
    }

    /** Builds RemoteViews for the configured [size] layout + binds snapshot. */
    private fun buildViews(context: Context, snapshot: VpnWidgetSnapshot?): RemoteViews {
        // The layout comes from the size that subclasses override. Each layout must contain the
        // view ids used by its bind* method.
        val layout = when (size) {
            Size.SMALL -> R.layout.widget_vpn_small
            Size.MEDIUM -> R.layout.widget_vpn_medium
            Size.LARGE -> R.layout.widget_vpn_large
        }
        val views = RemoteViews(context.packageName, layout)

        // While ConnectSeries is walking, bind an empty snapshot that keeps
        // only the VPN status, then flip the status slot to "Connecting…"
        // with a gray dot.
        val walking = ConnectSeries.isWalking()
        // Flag, IP and location render as "—" while walking. Only the status survives, and even
        // that is overwritten below.
        val effective = if (walking) {
            VpnWidgetSnapshot.EMPTY.copy(
                vpnStatus = snapshot?.vpnStatus ?: VpnWidgetSnapshot.EMPTY.vpnStatus,
            )
        } else snapshot

        when (size) {
            Size.SMALL -> bindSmall(context, views, effective)
            Size.MEDIUM -> bindMedium(context, views, effective)
            Size.LARGE -> bindLarge(context, views, effective)
        }

        // This must come after bind*, since bindStatus writes the same two view ids.
        if (walking) {
            // Override textual status + dot AFTER bind* populated them.
            views.setTextViewText(R.id.widget_status_text, localized(context).getString(R.string.connection_connecting))
            views.setImageViewResource(R.id.widget_status_dot, R.drawable.vpn_widget_status_dot_off)
        }

        // Bound on every layout, so each size needs a widget_refresh view.
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPI(context))
        return views
    }

    private fun bindSmall(context: Context, views: RemoteViews, snapshot: VpnWidgetSnapshot?) {
        views.setTextViewText(R.id.widget_flag, CountryCodeFlag.flag(snapshot?.countryCode))
        views.setTextViewText(R.id.widget_country_code, snapshot?.countryCode ?: "—")
        views.setTextViewText(R.id.widget_ip, snapshot?.ip ?: "—")
        bindStatus(context, views, snapshot?.vpnStatus ?: VpnStatus.UNKNOWN)
        views.setOnClickPendingIntent(R.id.widget_root_small, openAppPI(context))
    }

    private fun bindMedium(context: Context, views: RemoteViews, snapshot: VpnWidgetSnapshot?) {
        views.setTextViewText(R.id.widget_flag, CountryCodeFlag.flag(snapshot?.countryCode))
        views.setTextViewText(R.id.widget_location, locationLine(snapshot))
        views.setTextViewText(R.id.widget_ip_vpn, snapshot?.ip ?: "—")
        views.setTextViewText(R.id.widget_ip_real, snapshot?.isp ?: "—")
        bindStatus(context, views, snapshot?.vpnStatus ?: VpnStatus.UNKNOWN)
        bindToggle(context, views, snapshot?.vpnStatus ?: VpnStatus.UNKNOWN)
        views.setOnClickPendingIntent(R.id.widget_root_medium, openAppPI(context))
    }

    private fun bindLarge(context: Context, views: RemoteViews, snapshot: VpnWidgetSnapshot?) {
        views.setTextViewText(R.id.widget_flag, CountryCodeFlag.flag(snapshot?.countryCode))
        views.setTextViewText(R.id.widget_location, locationLineLong(snapshot))
        views.setTextViewText(R.id.widget_ip_vpn, snapshot?.ip ?: "—")
        views.setTextViewText(R.id.widget_ip_real, snapshot?.isp ?: "—")
        bindStatus(context, views, snapshot?.vpnStatus ?: VpnStatus.UNKNOWN)
        bindToggle(context, views, snapshot?.vpnStatus ?: VpnStatus.UNKNOWN)
        views.setOnClickPendingIntent(R.id.widget_root_large, openAppPI(context))
    }

    /** Status dot + label exposed as part of every layout's status row. */
    private fun bindStatus(context: Context, views: RemoteViews, status: VpnStatus) {
        val (dot, label) = when (status) {
            VpnStatus.ASMO_ON -> R.drawable.vpn_widget_status_dot_on to R.string.widget_status_asmo_on
            VpnStatus.OTHER_VPN_ON -> R.drawable.vpn_widget_status_dot_on to R.string.widget_status_vpn_on
            VpnStatus.OFF -> R.drawable.vpn_widget_status_dot_off to R.string.widget_status_off
            // 0 stands for "no string resource" and is turned into "—" below.
            VpnStatus.UNKNOWN -> R.drawable.vpn_widget_status_dot_off to 0
        }
        views.setImageViewResource(R.id.widget_status_dot, dot)
        val text = if (label == 0) "—" else localized(context).getString(label)
        views.setTextViewText(R.id.widget_status_text, text)
    }

    /** Toggle button state — connect vs disconnect. Tap → action activity. */
    private fun bindToggle(context: Context, views: RemoteViews, status: VpnStatus) {
        // Only ASMO_ON offers disconnect. OTHER_VPN_ON, OFF and UNKNOWN all show connect.
        val on = status == VpnStatus.ASMO_ON
        val labelRes = if (on) R.string.widget_disconnect else R.string.widget_connect
        // Background drawable swaps between the connect and disconnect styles.
        val bgRes = if (on) R.drawable.vpn_widget_toggle_bg else R.drawable.vpn_widget_toggle_bg_connect
        views.setTextViewText(R.id.widget_toggle_button, localized(context).getString(labelRes))
        // RemoteViews calls setBackgroundResource by name on the remote view, passing bgRes as its
        // int argument.
        views.setInt(R.id.widget_toggle_button, "setBackgroundResource", bgRes)
        views.setOnClickPendingIntent(R.id.widget_toggle_button, togglePI(context))
    }

    // ── Click intents ──────────────────────────────────────────────────

    private fun openAppPI(context: Context): PendingIntent {
        val intent = Intent(context, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 is shared by all sizes. The intents are identical, so they resolve to the
        // same PendingIntent.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            immutableUpdate(),
        )
    }

    private fun refreshPI(context: Context): PendingIntent {
        val intent = Intent(context, WidgetActionActivity::class.java).apply {
            action = "com.dalrinia.vpn.widget.ACTION_REFRESH"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        // Distinct request codes per (size, action) so the pending intents
        // of different layouts don't collide.
        val requestCode = when (size) {
            Size.SMALL -> 10
            Size.MEDIUM -> 20
            Size.LARGE -> 30
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            immutableUpdate(),
        )
    }

    private fun togglePI(context: Context): PendingIntent {
        val intent = Intent(context, WidgetActionActivity::class.java).apply {
            action = "com.dalrinia.vpn.widget.ACTION_TOGGLE"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val requestCode = when (size) {
            Size.SMALL -> 11
            Size.MEDIUM -> 21
            Size.LARGE -> 31
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            immutableUpdate(),
        )
    }

    /**
     * FLAG_IMMUTABLE is required for apps targeting Android 12 and above. FLAG_UPDATE_CURRENT
     * reuses an existing matching PendingIntent and replaces its extras.
     */
    private fun immutableUpdate(): Int
        = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    // ── Formatters ───────────────────────────────────────────────────────

    private fun locationLine(snapshot: VpnWidgetSnapshot?): String {
        if (snapshot == null) return "—"
        // Example: city "Paris" and code "FR" give "Paris, FR". A code alone gives "FR", and
        // neither gives "—".
        val parts = listOf(snapshot.city, snapshot.countryCode).filter { !it.isNullOrEmpty() }
        return if (parts.isEmpty()) "—" else parts.joinToString(", ")
    }

    private fun locationLineLong(snapshot: VpnWidgetSnapshot?): String {
        if (snapshot == null) return "—"
        // Country comes first here, e.g. "France · Paris".
        val parts = listOf(snapshot.country, snapshot.city).filter { !it.isNullOrEmpty() }
        return if (parts.isEmpty()) "—" else parts.joinToString(" · ")
    }

    private fun localized(context: Context): Context {
        // Apply the per-app locale from AppCompatDelegate so the widget
        // renders in the language the user picked in the app.
        val config = Configuration(context.resources.configuration)
        val locales = AppCompatDelegate.getApplicationLocales()
        // Uses the first app-selected locale, or the fallback when the app has none set.
        val locale = locales.takeIf { !it.isEmpty }?.get(0)
            ?: BrowserLauncher.defaultLocale()
        config.setLocale(locale)
        // Returns a new context. The passed-in context's configuration is left unchanged.
        return context.createConfigurationContext(config)
    }

    private fun triggerFetch(context: Context, force: Boolean) = runFetch(context, force)

    companion object {
        private const val TAG = "VpnWidget"

        /** A cached snapshot younger than 30 seconds counts as fresh. */
        private const val CACHE_FRESH_MS = 30_000L

        // Shared by every provider instance, since the system creates a new receiver object per
        // broadcast. SupervisorJob keeps one failed fetch from cancelling later ones.
        private val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )

        /**
         * Concrete subclasses, used by [broadcastRefresh] to re-bind every
         * visible widget on the home screen.
         */
        internal val ALL_PROVIDERS: List<Class<out VpnWidgetProvider>> = listOf(
            VpnWidgetProviderSmall::class.java,
            VpnWidgetProviderMedium::class.java,
            VpnWidgetProviderLarge::class.java,
        )

        /**
         * Re-fetches while bypassing the 30-second freshness gate.
         */
        fun forceRefresh(context: Context) {
            runFetch(context, force = true)
        }

        /**
         * Last-known-good merge policy:
         *  - fresh has an IP                  → use it
         *  - fresh empty AND cache has no IP  → stay null
         *  - fresh empty AND vpnStatus CHANGED→ accept null
         *  - fresh empty AND status UNCHANGED → keep the cached ip, take the
         *    fresh fetchedAt.
         */
        private fun mergeWithCached(
            cached: VpnWidgetSnapshot?,
            fresh: VpnWidgetSnapshot,
        ): VpnWidgetSnapshot {
            // An IP from the new fetch always wins. The remaining branches run only when the fetch
            // returned no IP.
            val freshHasIp = fresh.ip != null
            if (freshHasIp) return fresh

            val cachedIp = cached?.ip
            // A null cache compares unequal to any status, but cachedIp is already null in that
            // case, so the empty result is accepted either way.
            val vpnStatusChanged = cached?.vpnStatus != fresh.vpnStatus
            // Accept emptiness only when the VPN status changed or there
            // is no cached IP to preserve.
            val acceptEmpty = cachedIp == null || vpnStatusChanged
            if (acceptEmpty) return fresh

            // Keep showing the cached IP but accept the freshest fetchedAt
            // so the freshness gate advances.
            Log.w(
                TAG,
                "mergeWithCached: fetch empty but status unchanged, keep last-known-good ip=$cachedIp"
            )
            // cached is non-null here because cachedIp was non-null. Only fetchedAt is replaced,
            // so status and location stay as cached.
            return cached!!.copy(fetchedAt = fresh.fetchedAt)
        }

        /**
         * Sends APPWIDGET_UPDATE to every installed widget size. Called
         * from runFetch after the store has been written, so
         * onUpdate → renderFromCache picks up the new snapshot.
         */
        internal fun broadcastRefresh(context: Context) {
            // If the manager can't be obtained, no widget is refreshed and nothing is logged.
            val mgr = try {
                AppWidgetManager.getInstance(context)
            } catch (e: Exception) {
                return
            }
            for (cls in ALL_PROVIDERS) {
                val component = ComponentName(context, cls)
                val ids = mgr.getAppWidgetIds(component)
                // Sizes with no placed widget get no broadcast.
                if (ids.isEmpty()) continue
                val intent = Intent(context, cls).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                context.sendBroadcast(intent)
                Log.w(TAG, "broadcastRefresh -> ${cls.simpleName} (${ids.size} ids)")
            }
        }

        internal fun runFetch(context: Context, force: Boolean) {
            // Uses the application context because this coroutine outlives the onReceive call that
            // supplied the receiver's context.
            val ctx = context.applicationContext
            Log.w(TAG, "runFetch force=$force")
            scope.launch(Dispatchers.IO) {
                try {
                    val cached = VpnWidgetSnapshotStore.read(ctx)
                    val currentStatus = VpnStatusDetector.detect(ctx)
                    // With no cached snapshot, statusChanged and cacheLooksFresh are both false,
                    // so a missing cache always leads to a fetch.
                    val statusChanged = cached != null && cached.vpnStatus != currentStatus
                    // Example: fetchedAt 10 000 ms ago counts as fresh, while 31 000 ms ago is
                    // stale and gets a fetch.
                    val cacheLooksFresh = cached != null &&
                        System.currentTimeMillis() - cached.fetchedAt < CACHE_FRESH_MS

                    // A fetch is skipped only when all three hold: not forced, cache fresh, and
                    // the detected status still equals the cached one.
                    if (!force && cacheLooksFresh && !statusChanged) {
                        Log.w(TAG, "runFetch — cache fresh + status unchanged, skip")
                        return@launch
                    }
                    if (statusChanged) {
                        Log.w(TAG, "runFetch — status changed ${cached?.vpnStatus} → $currentStatus, fetching")
                    }

                    val fresh = VpnWidgetIpFetcher.fetch(ctx)
                    val merged = mergeWithCached(cached, fresh)
                    Log.w(TAG, "runFetch — saving ip=${merged.ip} cc=${merged.countryCode} status=${merged.vpnStatus}")
                    // The save must come before broadcastRefresh, because onUpdate re-renders by
                    // reading the store.
                    VpnWidgetSnapshotStore.save(ctx, merged)
                    // Re-bind every installed widget so the new flag /
                    // IP appear on the home screen.
                    broadcastRefresh(ctx)
                } catch (e: Exception) {
                    Log.w(TAG, "runFetch failed: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }

        /**
         * Toggle dispatcher — stops the VPN if it is running, otherwise
         * starts it.
         */
        fun toggleVpn(context: Context) {
            // If the running state can't be read, the VPN is treated as off and a start is
            // attempted.
            val isOn = try {
                V2RayServiceManager.isRunningPersistent()
            } catch (e: Exception) {
                false
            }
            if (isOn) {
                // The disabled-by-user mark is set before the stop call is made.
                UserVpnIntent.markDisabledByUser()
                V2RayServiceManager.stopVService(context, "user_switched_off")
            } else {
                V2RayServiceManager.startVServiceFromToggle(context)
            }
        }
    }
}
