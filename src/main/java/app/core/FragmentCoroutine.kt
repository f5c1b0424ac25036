/*
 * Runs coroutine bodies for several screens. FragmentCoroutine is a suspend lambda that forwards
 * to waitForConfigs on the home screen or colorTextViews on the speed test screen, chosen by the
 * constructor used. collectAll pumps one flow into a channel that several flows share.
 * redeemGiftCard wraps redeemWithRetry with analytics and sheet feedback. waitForConfigs polls the
 * fragment until a server exists for a subscription, stores it as the selection and updates the UI
 * on the main thread.
 */
package app.core

import android.util.Log
import android.widget.TextView
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.ui.HomeFragment
import com.dalrinia.vpn.ui.SpeedTestFragment
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** The launched form of [waitForConfigs] (home) and of one [colorTextViews] tick (speed test). */
class FragmentCoroutine private constructor(private val kind: Int, private val args: Array<Any?>) : suspend (CoroutineScope) -> Unit {
    /**
     * The continuation argument is not stored; only the fragment and subscription id go into args.
     */
    constructor(continuation: Any?, fragment: HomeFragment, subscriptionId: String) : this(0, arrayOf(fragment, subscriptionId))
    constructor(fragment: SpeedTestFragment, list: List<*>, tick: Ref.IntRef, highlightColor: Int, normalColor: Int) :
        this(1, arrayOf(fragment, list, tick, highlightColor, normalColor))

    /**
     * The casts depend on the args order each constructor writes, so kind and array layout must
     * change together.
     */
    override suspend fun invoke(scope: CoroutineScope) = if (kind == 0) waitForConfigs(scope, args[0] as HomeFragment, args[1] as String)
        else colorTextViews(args[0] as SpeedTestFragment, args[1] as List<*>, args[2] as Ref.IntRef, args[3] as Int, args[4] as Int)
}

/**
 * The counter must start at the number of flows sharing the channel. The finally block runs on
 * normal completion, on error and on cancellation alike, so a failing flow still counts down.
 */
internal suspend fun collectAll(flows: Array<Flow<*>>, index: Int, counter: AtomicInteger, collector: Channel<Any?>) {
    try {
        flows[index].collect(FlowCollectorAdapter(collector, index))
        return
    } finally {
        // the last flow to finish closes the shared channel
        if (counter.decrementAndGet() == 0) collector.close(null)
    }
}

/**
 * API errors show their userMessage, while any other exception shows showError(null).
 * setBusy(false) runs on every path, including success.
 */
internal suspend fun redeemGiftCard(sheet: GiftCardBottomSheet, code: String, source: String) {
    try {
        redeemWithRetry(code, source)
        Asmo360AnalyticsApi.reportGiftResult("redeem")
        sheet.onRedeemed()
    } catch (e: GiftCardApiException) {
        Asmo360AnalyticsApi.reportGiftResult("redeem", e)
        sheet.showError(e.userMessage)
    } catch (e: Exception) {
        Asmo360AnalyticsApi.reportGiftResult("redeem", e)
        Log.w("GiftCardSheet", "activate-self failed: " + e.message)
        sheet.showError(null)
    } finally {
        sheet.setBusy(false)
    }
}

/**
 * Only the "redemption_in_progress" error is retried, at most three times, 1.5 s apart. With four
 * such failures in a row, the fourth one is rethrown after 4.5 s of waiting.
 */
private suspend fun redeemWithRetry(code: String, source: String) {
    var startstateMachine = 0
    while (true) {
        try {
            ServiceAccountFallback.withServiceAccountFallback(
                "gift-card-redeem"
            ) { redeemGiftCard(code, source) }
            return
        } catch (e: GiftCardApiException) {
            // an earlier redemption is still being processed: wait and try again a few times
            if ("redemption_in_progress" != e.errorCode || startstateMachine >= 3) {
                throw e
            }
            startstateMachine++
            delay(1500L)
        }
    }
}

/**
 * Waits one poll interval before the first lookup. A cancelled scope returns early without calling
 * any homeFragmentAction.
 */
internal suspend fun waitForConfigs(scope: CoroutineScope, fragment: HomeFragment, subscriptionId: String) {
    var guid: String?
    if (!scope.isActive) return
    delay(fragment.pollIntervalMs)
    var attempts = 0
    while (true) {
        guid = fragment.findServerForSubscription(subscriptionId)
        if (guid != null) break
        // The pre-increment means a limit of N allows exactly N lookups. With a limit of 3, the
        // third miss logs, cancels the indicators and runs action 5.
        if (++attempts >= fragment.hoursPerDay) {
            Log.w("HomeFragment", "config wait timed out after " + attempts + " attempts for " + subscriptionId)
            fragment.cancelIndicatorJobs()
            withContext(Dispatchers.Main) { fragment.homeFragmentAction(5) }
            return
        }
        // Action 6 runs on the IO dispatcher between a missed lookup and the next delay.
        withContext(Dispatchers.IO) { fragment.homeFragmentAction(6) }
        if (!scope.isActive) return
        delay(fragment.pollIntervalMs)
    }
    // A server from the same subscription is preferred, falling back to the found guid itself.
    val preferred = fragment.findServerInSameSubscription(guid)
    val selected = if (preferred == null) guid else preferred
    // The selection is saved before the list reloads and action 4 runs on the main thread.
    MmkvManager.setSelectServer(selected)
    fragment.viewModel.reloadServerList()
    fragment.cancelIndicatorJobs()
    withContext(Dispatchers.Main) { fragment.homeFragmentAction(4) }
}

internal suspend fun colorTextViews(
    fragment: SpeedTestFragment,
    list: List<*>,
    tick: Ref.IntRef,
    highlightColor: Int,
    normalColor: Int
) {
    // Nothing is recolored once the binding is gone.
    if (fragment.binding != null) {
        var index = 0
        for (view in list) {
            // tick.element % 2 is 0 or 1, so only the first or second view can get highlightColor.
            // With tick 3, the second view does and all others get normalColor.
            val color = if (index == tick.element % 2) highlightColor else normalColor
            (view as TextView).setTextColor(color)
            index++
        }
    }
}
