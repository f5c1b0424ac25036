/*
 * Collects suspend helpers that do background work for screens, the VPN service and a paywall
 * sheet. Each helper takes its owner as a parameter and writes results back into that owner's
 * views or fields. Blocking work runs under withContext on Dispatchers.IO or Default, and the UI
 * thread resumes afterwards. The activity helpers check isFinishing and isDestroyed after each
 * suspension before touching the binding. Most helpers catch their own failures and turn them into
 * a log line, a toast, a null result or a quiet stop. Shared state sits outside the class, in
 * MmkvManager caches, SecureAuthStore and fields of the passed owners.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.InputEvent
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager

import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiDeviceInfo
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.BypassSettingsResponse
import com.dalrinia.vpn.subscription.ConfigOwnerSubscriptionResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getSubscriptionByConfigToken
import com.dalrinia.vpn.subscription.getUserProfile
import com.dalrinia.vpn.ui.AccountLinkActivity
import com.dalrinia.transport.dto.AppInfo
import com.dalrinia.vpn.ui.AppBypassActivity
import com.dalrinia.vpn.ui.BypassZonesActivity
import com.dalrinia.vpn.ui.DevicesActivity
import com.dalrinia.vpn.ui.HomeFragment
import com.dalrinia.vpn.ui.SimpleConnectActivity
import com.dalrinia.vpn.ui.VpnFragment
import com.dalrinia.vpn.ui.VpnStatusBarView
import com.dalrinia.vpn.ui.home.PaywallBottomSheet
import com.google.gson.Gson

import java.text.Collator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A looked-up config owner: plan, subscription item and the owner's subscription. */
typealias ConfigOwnerInfo = Triple<String, SubscriptionItem, ConfigOwnerSubscriptionResponse>

/**
 * Has no fields, so every helper works only through its arguments and the global stores it calls.
 */
class CoroutineTask {
    // Sends one "bundle_active" signal, then sends "bundle_still_active" after each networkHoldMs
    // wait for as long as the service is running and not shutting down. Cancelling the delay
    // throws a CancellationException, which the Exception catch also takes, so cancellation ends
    // the loop and the function returns normally.
    private suspend fun sendActiveSignals(
        service: TrustTunnelVpnService,
        subscriptionId: String,
        accessToken: String,
    ) {
        try {
            Asmo360AnalyticsApi.sendServiceChannelSignal(
                service.applicationContext,
                "bundle_active",
                subscriptionId,
                elapsedSec = 0L,
                sid = accessToken,
            )

            // Skips the first wait if the service stopped while the first signal was being sent.
            if (!service.running || service.shuttingDown) return

            delay(service.networkHoldMs)

            // A stop during a delay ends the loop once that delay finishes, without another send.
            while (service.running && !service.shuttingDown) {
                // elapsedSec counts whole seconds since heartbeatStartMs; for example 95,500 ms
                // since the start gives 95. A start value of zero reports 0.
                Asmo360AnalyticsApi.sendServiceChannelSignal(
                    service.applicationContext,
                    "bundle_still_active",
                    subscriptionId,
                    elapsedSec = if (service.heartbeatStartMs != 0L)
                        (System.currentTimeMillis() - service.heartbeatStartMs) / 1000 else 0L,
                    sid = accessToken,
                )

                if (!service.running || service.shuttingDown) return

                delay(service.networkHoldMs)
            }

        } catch (e: Exception) {
            // Signals are best effort; any failure just ends the loop.
        }
    }

    // Refreshes the bypass caches and sets the indicator visible exactly when settings.enabled is
    // true. Any failure yields null and leaves the indicator as it was.
    private suspend fun updateBypassVisibility(
        fragment: VpnFragment,
        accessToken: String,
    ) {
        val settings = runCatching { cacheBypassSettings(accessToken) }.getOrNull()

        // The fragment may have lost its view or been detached while the request was suspended,
        // hence both checks before using binding.
        if (settings != null && fragment.binding != null && fragment.isAdded) {
            fragment.binding!!.layoutConnectIndicators.bypassIndicator.isVisible = settings.enabled
        }
    }

    // Fetches bypass settings on IO and caches them as JSON before returning them. An exception
    // from the settings call itself propagates to the caller.
    private suspend fun cacheBypassSettings(accessToken: String): BypassSettingsResponse =
        withContext(Dispatchers.IO) {
            val settings = ApiService.getBypassSettings(accessToken)
            MmkvManager.encodeSettings(
                "bypass_settings_cache",
                Gson().toJson(settings),
            )

            // Zones and sites are optional; failing to load them keeps the settings result.
            runCatching {
                val zones = ApiService.getBypassZones(accessToken)
                MmkvManager.encodeSettings("bypass_zones_cache", Gson().toJson(zones.zones))
                // When sites is null, nothing is written, so the previously cached sites stay in
                // place.
                zones.sites?.let { sites ->
                    MmkvManager.encodeSettings("bypass_sites_cache", Gson().toJson(sites))
                }
            }

            settings
        }

    // Requests a QR token, shows its short code, then renders the QR bitmap on
    // Dispatchers.Default. The finally block re-enables the get-code button on every outcome, as
    // long as the activity is still alive.
    private suspend fun generateQr(
        activity: AccountLinkActivity,
        token: String,
    ) {
        try {
            val response = withContext(Dispatchers.IO) {
                ApiService.generateQrToken(token)
            }

            if (activity.isFinishing || activity.isDestroyed) return
            // mergeCode is stored before the bitmap step, so it is kept even if rendering fails.
            activity.mergeCode = response.shortCode
            activity.binding.tvShortCode.text = response.shortCode
            activity.binding.tvShortCode.isVisible = true

            val bitmap = withContext(Dispatchers.Default) {
                // The result is cast to Bitmap; any other type throws ClassCastException, and the
                // catch below handles that like a network failure.
                SuspendTask(response, null, 0).invoke(null) as Bitmap
            }

            // The activity may have closed while the bitmap was being built.
            if (activity.isFinishing || activity.isDestroyed) return

            activity.binding.ivQrCode.setImageBitmap(bitmap)
            activity.binding.ivQrCode.isVisible = true
            activity.binding.progressQr.isVisible = false
            // Masked short code; the result is not used.
            response.shortCode?.let { it.take(2) + "***" }
        } catch (e: Exception) {
            Log.e("AccountLink", "Failed to generate code", e)
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.progressQr.isVisible = false
                ToastHelper.error(1, activity, activity.getString(R.string.account_link_error)).show()
            }
        } finally {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.btnGetCode.isEnabled = true
            }
        }
    }

    // Loads installed apps on IO, then sorts them so that apps already in selected come first,
    // each group ordered by a locale-aware comparison of appName. compareBy on a Boolean puts
    // false before true, so a selected app (false) sorts above an unselected one.
    internal suspend fun loadAppList(activity: AppBypassActivity) {
        try {
            val apps = withContext(Dispatchers.IO) {
                activity.getInstalledApps()
            }
            val collator = Collator.getInstance()
            val sorted = apps.sortedWith(
                compareBy<AppInfo> { it.packageName !in activity.selected }
                    .then { a, b -> collator.compare(a.appName, b.appName) }
            )
            activity.allApps = sorted
            // Reapplies the current search text so the new list matches what the user has already
            // typed.
            val query = (activity.binding.appSearch as EditText).text?.toString() ?: ""
            activity.filterApps(query)
        } catch (e: Exception) {
            Log.e("AppBypass", "Failed to load app list", e)
            Toast.makeText(activity, R.string.app_bypass_load_error, Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success and on failure, so the loading spinner is always hidden.
            activity.binding.progressLoading.isVisible = false
        }
    }

    private suspend fun delayedSubscribe(
        activity: BypassZonesActivity,
        ownRegion: String,
        plan: String,
    ) {
        // Cancellation during this half-second wait skips submitInput.
        delay(500)
        activity.submitInput()
    }

    // ChannelResult.closed is internal coroutines API, hence the opt-in.
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun <E> sendElement(
        channel: SendChannel<E>,
        element: E,
    ): ChannelResult<Unit> {
        // If send throws, for example on a closed channel, the exception is returned inside a
        // closed result instead of propagating.
        val result = runCatching { channel.send(element) }
        return if (result.isFailure) {
            ChannelResult.closed(result.exceptionOrNull())
        } else {
            ChannelResult.success(Unit)
        }
    }

    // Resolves the config token from the item's url and looks up its owner. It returns the plan,
    // item and response only when success is true.
    private suspend fun loadConfigOwner(
        item: SubscriptionItem,
        fragment: HomeFragment,
        plan: String,
    ): ConfigOwnerInfo? {
        return try {
            // A null token makes !! throw NullPointerException, which the catch turns into a
            // logged null like any network error.
            val configToken = fragment.extractSubscriptionToken(item.url)!!
            val resp = ApiService.getSubscriptionByConfigToken(configToken)
            if (resp?.success == true) {
                ConfigOwnerInfo(plan, item, resp)
            } else null
        } catch (e: Exception) {
            Log.e("HomeFragment", "Failed to load config owner for $plan", e)
            null
        }
    }

    internal suspend fun removeDevice(
        activity: DevicesActivity,
        token: String,
        info: ApiDeviceInfo,
    ) {
        try {
            withContext(Dispatchers.IO) {
                ApiService.deleteDevice(token, info.id)
            }
            // On success, loadDevices refreshes the list.
            if (!activity.isFinishing && !activity.isDestroyed) {
                ToastHelper.success(0, activity, activity.getString(R.string.devices_removed)).show()
                activity.loadDevices()
            }
        } catch (e: Exception) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                // On failure, the progress bar is hidden here, and the exception's message is
                // shown in preference to the generic string.
                activity.binding.progressBar.isVisible = false
                val message = e.message ?: activity.getString(R.string.devices_remove_failed)
                ToastHelper.error(1, activity, message).show()
            }
        }
    }

    private suspend fun loadSubscriptions(
        scope: CoroutineScope,
        fragment: HomeFragment,
        subscriptions: ArrayList<Pair<String, SubscriptionItem>>,
    ): List<ConfigOwnerInfo?> {
        // Starts one async lookup per pair in the given scope so the lookups run concurrently.
        // awaitAll returns the results in input order, and since loadConfigOwner catches its own
        // errors, a failed lookup leaves null in its slot; three pairs always give three entries.
        return subscriptions.map { (plan, item) ->
            scope.async {
                loadConfigOwner(item, fragment, plan)
            }
        }.awaitAll()
    }

    private suspend fun registerSource(
        manager: MeasurementManager,
        uri: Uri,
        event: InputEvent,
    ) {
        // Exceptions from the registration are not caught here.
        manager.registerSource(uri, event)
    }

    private suspend fun loadPaymentMethods(
        sheet: PaywallBottomSheet,
        context: Context,
    ) {
        // Any exception from loading the methods reaches the caller, and nothing is rendered.
        val methods = CardUpgradeLauncher.loadMethods(context)
        sheet.renderPaymentMethods(methods)
    }

    private suspend fun applyPromo(
        sheet: PaywallBottomSheet,
        context: Context,
        code: String,
    ) {
        // Any exception counts the same as an invalid code, giving a null discount.
        val discount: Int? = try {
            withContext(Dispatchers.IO) {
                CardUpgradeLauncher.applyPromoCode(context, code)
            }
        } catch (e: Exception) {
            null
        }

        // If the sheet has no view, the method returns before discountPercent changes.
        val v = sheet.view ?: return
        val tvResult = v.findViewById<TextView>(R.id.tvPromoResult)
        // Assigning null here clears any discount kept from an earlier code.
        sheet.discountPercent = discount
        if (discount != null) {
            tvResult.text = sheet.getString(R.string.pw_promo_applied, discount)
            tvResult.setTextColor(v.context.getColor(R.color.theme_green_text))
        } else {
            tvResult.text = sheet.getString(R.string.pw_promo_invalid)
            tvResult.setTextColor(v.context.getColor(R.color.asmo_danger))
        }
        tvResult.isVisible = true
        // Prices are rebound from the cached premium plan after every attempt, whether the code
        // was valid or not.
        sheet.bindPlanPrices(CardUpgradeLauncher.cachedPremiumPlan())
    }

    private suspend fun storeAvatar(
        activity: SimpleConnectActivity,
        token: String,
    ) {
        // A failed profile request gives null here.
        val avatarUrl = runCatching {
            withContext(Dispatchers.IO) {
                ApiService.getUserProfile(token).avatar
            }
        }.getOrNull()

        // A null from a failed request differs from a stored non-null avatar, so the failure saves
        // null in its place. Only a change triggers the save and refreshProfile(false).
        if (avatarUrl != SecureAuthStore.getUserAvatar()) {
            SecureAuthStore.saveUserAvatar(avatarUrl)
            activity.refreshProfile(false)
        }
    }

    private suspend fun startForegroundWatch(
        activity: AppCompatActivity,
        selectedId: String,
        v: VpnStatusBarView,
    ) {
        // Runs the block each time the activity reaches STARTED and cancels it when the activity
        // drops below STARTED. This call stays suspended until the activity is destroyed.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            (VpnSuspendTask(selectedId, v, null, 9) as suspend CoroutineScope.() -> Unit)(this)
        }
    }
}
