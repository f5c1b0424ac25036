package app.core

import android.content.Context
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

import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiDeviceInfo
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.BypassSettingsResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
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

class CoroutineTask {
    private suspend fun sendActiveSignals(
        service: TrustTunnelVpnService,
        subscriptionId: String,
        accessToken: String,
    ) {
        // The CancellationException thrown by delay is an Exception too, so cancelling this
        // coroutine also ends the loop quietly and returns normally.
        try {
            Asmo360AnalyticsApi.sendServiceChannelSignal(
                service.applicationContext,
                "bundle_active",
                subscriptionId,
                activeSeconds = 0L,
                accessToken = accessToken,
            )

            // Stop before waiting if the service stopped while the first signal was sent.
            if (!service.running || service.shuttingDown) return

            // The first "bundle_still_active" goes out only after one full networkHoldMs.
            delay(service.networkHoldMs)

            while (service.running && !service.shuttingDown) {
                // activeSeconds counts whole seconds since heartbeatStartMs, or 0 when unset; a
                // start 125,400 ms ago gives 125.
                Asmo360AnalyticsApi.sendServiceChannelSignal(
                    service.applicationContext,
                    "bundle_still_active",
                    subscriptionId,
                    activeSeconds = if (service.heartbeatStartMs != 0L)
                        (System.currentTimeMillis() - service.heartbeatStartMs) / 1000 else 0L,
                    accessToken = accessToken,
                )

                // Rechecked after each send so a stop during the network call ends the loop before
                // the next wait.
                if (!service.running || service.shuttingDown) return

                delay(service.networkHoldMs)
            }

        } catch (e: Exception) {
            // Signals are best effort; any failure just ends the loop.
        }
    }

    private suspend fun updateBypassVisibility(
        fragment: VpnFragment,
        accessToken: String,
    ) {
        // Any failure leaves the toggle as it was instead of hiding it.
        val settings = runCatching { cacheBypassSettings(accessToken) }.getOrNull()

        // The view may be gone or the fragment detached while the request ran.
        if (settings != null && fragment.binding != null && fragment.isAdded) {
            fragment.binding!!.setupBypass.setup.isVisible = settings.enabled
        }
    }

    private suspend fun cacheBypassSettings(accessToken: String): BypassSettingsResponse =
        withContext(Dispatchers.IO) {
            // If this call throws, nothing is cached and the caller gets the failure; the zones
            // step never runs.
            val settings = ApiService.getBypassSettings(accessToken)
            MmkvManager.encodeSettings(
                "bypass_settings_cache",
                Gson().toJson(settings),
            )

            // Zones and sites are optional; failing to load them keeps the settings result.
            runCatching {
                val zones = ApiService.getBypassZones(accessToken)
                MmkvManager.encodeSettings("bypass_zones_cache", Gson().toJson(zones.zones))
                // Sites are cached only when present; null leaves any earlier sites cache
                // untouched.
                zones.sites?.let { sites ->
                    MmkvManager.encodeSettings("bypass_sites_cache", Gson().toJson(sites))
                }
            }

            settings
        }

    private suspend fun watchConstraints(
        tracker: ConstraintTracker,
        spec: TaskSpec,
        listener: ConstraintListener,
    ) {
        tracker.track(spec).collect { state -> listener.onConstraintsChanged(spec, state) }
    }

    private suspend fun generateQr(
        activity: AccountLinkActivity,
        token: String,
    ) {
        try {
            val response = withContext(Dispatchers.IO) {
                ApiService.generateAccountLinkQr(token)
            }

            // The activity may finish during the network call; every UI write after a suspension
            // is guarded.
            if (activity.isFinishing || activity.isDestroyed) return
            activity.currentShortCode = response.shortCode
            activity.binding.shortCodeText.text = response.shortCode
            activity.binding.shortCodeText.isVisible = true

            val bitmap = withContext(Dispatchers.Default) {
                activity.generateQrBitmap(response)
            }

            // Checked again because building the bitmap also suspends.
            if (activity.isFinishing || activity.isDestroyed) return

            activity.binding.qrImage.setImageBitmap(bitmap)
            activity.binding.qrImage.isVisible = true
            activity.binding.qrLoading.isVisible = false
            // Masked short code; the result is not used.
            response.shortCode?.let { it.take(2) + "***" }
        } catch (e: Exception) {
            Log.e("AccountLink", "Failed to generate code", e)
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.qrLoading.isVisible = false
                Toasts.error(1, activity, activity.getString(R.string.account_link_error)).show()
            }
        } finally {
            // The button is re-enabled after success and failure alike, unless the activity is
            // gone.
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.qrGenerateButton.isEnabled = true
            }
        }
    }

    internal suspend fun loadAppList(activity: AppBypassActivity) {
        try {
            val apps = withContext(Dispatchers.IO) {
                activity.getInstalledApps()
            }
            val collator = Collator.getInstance()
            // Selected apps come first because false sorts before true, then labels in locale
            // order; a selected "Zoom" precedes an unselected "Alpha".
            val sorted = apps.sortedWith(
                compareBy<AppInfo> { it.packageName !in activity.selected }
                    .then { a, b -> collator.compare(a.appName, b.appName) }
            )
            activity.allApps = sorted
            // Reapplies the current search text to the new list; a null text filters with an empty
            // query.
            val query = (activity.binding.appSearch as EditText).text?.toString() ?: ""
            activity.filterApps(query)
        } catch (e: Exception) {
            Log.e("AppBypass", "Failed to load app list", e)
            Toast.makeText(activity, R.string.app_bypass_load_error, Toast.LENGTH_LONG).show()
        } finally {
            // The spinner is hidden after success and failure alike.
            activity.binding.progressLoading.isVisible = false
        }
    }

    private suspend fun delayedSubscribe(
        activity: BypassZonesActivity,
        ownRegion: String,
        plan: String,
    ) {
        // Submission waits 500 ms first.
        delay(500)
        activity.submitInput(activity.inputIcon, ownRegion, plan, true, null)
    }

    private suspend fun <T> collectBufferedFlow(
        scope: CoroutineScope,
        collector: FlowCollector<T>,
        flow: BufferedFlow<T>,
    ) {
        // An optional-channel capacity (-3) falls back to the buffered capacity (-2).
        val capacity = if (flow.capacity == -3) -2 else flow.capacity
        // ATOMIC start means the producer body begins even if cancelled before dispatch, so
        // collectTo always receives the channel.
        val channel = scope.produce(flow.context, capacity, flow.onBufferOverflow, CoroutineStart.ATOMIC) {
            flow.collectTo(this)
        }
        collector.emitAll(channel)
    }

    private suspend fun <E> sendElement(
        channel: SendChannel<E>,
        element: E,
    ): ChannelResult<Unit> {
        // Any failure of send, including a closed channel or cancellation, becomes a closed result
        // instead of being thrown.
        val result = runCatching { channel.send(element) }
        return if (result.isFailure) {
            ChannelResult.closed(result.exceptionOrNull())
        } else {
            ChannelResult.success(Unit)
        }
    }

    private suspend fun loadConfigOwner(
        item: SubscriptionItem,
        fragment: HomeFragment,
        plan: String,
    ): ConfigOwnerInfo? {
        return try {
            // A null token throws here, is caught below and yields null, like any failed lookup.
            val configToken = fragment.extractConfigToken(item.url)!!
            val resp = ApiService.getSubscriptionByConfigToken(configToken)
            // A null response and success false both give null.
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
                ApiService.removeDevice(token, info)
            }
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toasts.success(0, activity, activity.getString(R.string.devices_removed)).show()
                activity.loadDevices()
            }
        } catch (e: Exception) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.binding.progressBar.isVisible = false
                val message = e.message ?: activity.getString(R.string.devices_remove_failed)
                Toasts.error(1, activity, message).show()
            }
        }
    }

    private suspend fun loadSubscriptions(
        scope: CoroutineScope,
        fragment: HomeFragment,
        subscriptions: ArrayList<Pair<String, SubscriptionItem>>,
    ): List<ConfigOwnerInfo?> {
        // All lookups run at once; results keep the input order, with null for each failed one.
        return subscriptions.map { (plan, item) ->
            scope.async {
                loadConfigOwner(item, fragment, plan)
            }
        }.awaitAll()
    }

    private suspend fun <T> completeFuture(
        scope: CoroutineScope,
        block: suspend CoroutineScope.() -> T,
        completer: FutureCompleter<T>,
    ) {
        try {
            completer.set(scope.block())
        } catch (e: CancellationException) {
            completer.setCancelled()
        } catch (e: Throwable) {
            completer.setException(e)
        }
    }

    private suspend fun registerSource(
        futures: MeasurementFutures,
        uri: Uri,
        event: InputEvent,
    ) {
        futures.manager.registerSource(uri, event)
    }

    private suspend fun watchNetwork(
        scope: ProducerScope<Any>,
        watcher: NetworkWatcher,
        constraints: WorkConstraints,
    ) {
        val connectivityManager = watcher.connectivityManager
        val request = constraints.networkRequest()
        // No network request means nothing to watch, so the channel closes with no state.
        if (request == null) {
            scope.channel.close()
        } else {
            // The first state from the callback cancels the timeout reporter.
            val timeoutJob = scope.launch { watcher.reportTimeout(scope) }
            val onState: (Any) -> Unit = { state ->
                timeoutJob.cancel()
                scope.trySend(state)
            }
            val unregister: () -> Unit
            if (Build.VERSION.SDK_INT >= 30) {
                unregister = SharedNetworkCallbacks.register(connectivityManager, request, onState)
            } else {
                val callback = SingleNetworkCallback(onState)
                var registered = false
                try {
                    connectivityManager.registerNetworkCallback(request, callback)
                    registered = true
                } catch (e: RuntimeException) {
                    // Only a TooManyRequestsException, matched by class name, is absorbed here;
                    // any other RuntimeException propagates out of the producer.
                    if (!e.javaClass.name.endsWith("TooManyRequestsException", false)) {
                        throw e
                    }
                    // Too many callbacks registered: report the constraint as not met.
                    onState(NotMetState(7))
                }
                // Unregister only what was registered; after an absorbed failure there is no
                // callback to remove.
                unregister = {
                    if (registered) connectivityManager.unregisterNetworkCallback(callback)
                }
            }
            // Callbacks stay registered until the channel closes.
            scope.awaitClose { unregister() }
        }
    }

    private suspend fun loadPaymentMethods(
        sheet: PaywallBottomSheet,
        context: Context,
    ) {
        val methods = CardUpgradeLauncher.loadMethods(context)
        sheet.showMethods(methods)
    }

    private suspend fun applyPromo(
        sheet: PaywallBottomSheet,
        context: Context,
        code: String,
    ) {
        val discount: Int? = try {
            withContext(Dispatchers.IO) {
                CardUpgradeLauncher.applyPromoCode(context, code)
            }
        } catch (e: Exception) {
            null
        }

        // If the sheet's view is gone after the IO call, nothing is shown and the discount is not
        // stored.
        val v = sheet.view ?: return
        val tvResult = v.findViewById<TextView>(R.id.tvPromoResult)
        // A null discount clears any previously stored percent.
        sheet.promoDiscountPercent = discount
        if (discount != null) {
            sheet.promoApplied = true
            tvResult.text = sheet.getString(R.string.pw_promo_applied, discount)
            tvResult.setTextColor(v.context.getColor(R.color.theme_green_text))
        } else {
            tvResult.text = sheet.getString(R.string.pw_promo_invalid)
            tvResult.setTextColor(v.context.getColor(R.color.asmo_danger))
        }
        tvResult.isVisible = true
        // The premium plan is redrawn after every attempt, valid or not.
        sheet.showPremiumPlan(CardUpgradeLauncher.cachedPremiumPlan())
    }

    private suspend fun storeAvatar(
        activity: SimpleConnectActivity,
        token: String,
    ) {
        // A failed fetch counts as a null avatar, so it replaces a stored avatar that differs.
        val avatarUrl = runCatching {
            withContext(Dispatchers.IO) {
                ApiService.getUserAvatar(token)
            }
        }.getOrNull()

        if (avatarUrl != SecureAuthStore.userAvatar) {
            SecureAuthStore.saveUserAvatar(avatarUrl)
            activity.showAvatar(avatarUrl)
        }
    }

    private suspend fun startForegroundWatch(
        activity: AppCompatActivity,
        selectedId: String,
        v: VpnStatusBarView,
    ) {
        // Observation runs only while STARTED and restarts on each start; this suspends until the
        // activity is destroyed.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            v.observeTunnel(selectedId)
        }
    }

    private suspend fun runWorker(
        runner: WorkRunner,
        worker: BackgroundWorker,
        foregroundUpdater: ForegroundNotifier,
    ): Any? {
        val context = runner.context
        val spec = runner.spec
        val taskExecutor = runner.taskExecutor
        // Before API 31 an expedited spec shows the foreground notification on the main thread
        // before startWork is called.
        if (spec.expedited && Build.VERSION.SDK_INT < 31) {
            val mainThreadExecutor = taskExecutor.mainThreadExecutor
            withContext(mainThreadExecutor.asCoroutineDispatcher()) {
                foregroundUpdater.showForeground(context, spec, worker)
            }
        }
        val future = worker.startWork()
        return awaitWork(future, worker)
    }

    private suspend fun applyAwaited(
        mapper: ResultMapper,
        source: PendingValue,
    ): Any? {
        return mapper.apply(awaitValue(source))
    }
}
