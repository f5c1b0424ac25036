/*
 * Bundles one-shot background actions into a single suspend function object, where the
 * constructor's kind picks which action run() performs on target. Each branch casts target to its
 * own type, so a target of the wrong type throws ClassCastException when run starts. invoke calls
 * run and drops its value, so only direct callers of run see the config from kind 12 or the
 * awaited Deferred result. The speed test constructor stores a progress value that only the
 * kind-15 branch reads.
 */
package app.core

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.dalrinia.vpn.handler.EndpointRefresher
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.service.SpeedTestService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.ui.AIChatFragment
import com.dalrinia.vpn.ui.Asmo360IdSheet
import com.dalrinia.vpn.ui.connect.ConnectButtonView
import com.google.firebase.messaging.RemoteMessage
import java.net.Socket
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * As a suspend (CoroutineScope) -> Unit, an instance can be invoked with a scope like any suspend
 * lambda.
 */
class SuspendActions(
    private val target: Any,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * A push message always selects kind 1, the refresh handler.
     */
    constructor(message: RemoteMessage) : this(message, null, 1)

    constructor(target: Any, kind: Int) : this(target, null, kind)

    // Progress value carried by the speed test variant
    private var progress = 0

    /**
     * progress is assigned after the primary constructor runs, and kind 15 reads it later in
     * postSpeedTestProgress.
     */
    constructor(progress: Int, service: SpeedTestService) : this(service, null, 15) {
        this.progress = progress
    }

    /**
     * Kinds 0 to 15 (but the library kinds 5, 11 and 14) each map to one action. Any other value awaits the target as a Deferred.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    /**
     * Most branches return Unit; kind 12 returns a config or null, and unmapped kinds return the
     * awaited value.
     */
    suspend fun run(): Any? {
        return when (kind) {
            0 -> focusSearchInput(target as AIChatFragment)
            1 -> handleRefreshPush(target as RemoteMessage)
            2 -> showSheetAfterDelay(target as Asmo360IdSheet)
            3 -> observeSubscriptionStates(target as SubscriptionManager)
            4 -> observeConnectState(target as ConnectButtonView)
            6 -> collectFlow(target as Flow<*>)
            7 -> checkConnecting(target as ConnectButton)
            8 -> refreshEndpoints(target as AuthResponse)
            9 -> awaitJob(target as Job)
            10 -> relaySocks5(target as Socket)
            12 -> fetchPushReminderConfig(target as PushReminderConfigRepository)
            13 -> fadeOutView(target as FrameLayout)
            15 -> postSpeedTestProgress(target as SpeedTestService)
            else -> awaitPending(target)
        }
    }

    // Waits briefly, then focuses the input and shows the keyboard
    private suspend fun focusSearchInput(fragment: AIChatFragment) {
        // After the 450 ms wait, nothing happens if binding is null by then.
        delay(450)
        val input = fragment.binding?.input ?: return
        // The keyboard is requested only when focus was actually granted.
        if (input.requestFocus()) {
            val imm = input.context.getSystemService(InputMethodManager::class.java)
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    // Refreshes gift cards; checks gift notices when the push carries a notice id
    private suspend fun handleRefreshPush(message: RemoteMessage) {
        // A failed refresh is logged and does not stop the notice check below.
        try {
            GiftCardsRepository.refresh()
        } catch (e: Exception) {
            android.util.Log.w("Asmo360FCM", "gift cards refresh on push failed: ${e.message}")
        }
        val noticeId = message.data["noticeId"]
        // Both a missing and a blank noticeId skip the check.
        if (!noticeId.isNullOrBlank()) {
            GiftNoticesRepository.check(true)
        }
    }

    // Shows the sheet content after 10 s
    private suspend fun showSheetAfterDelay(sheet: Asmo360IdSheet) {
        delay(10_000)
        // The !! throws if binding is null when the 10 s wait ends.
        sheet.binding!!.root.visibility = View.VISIBLE
    }

    // Keeps the three flows combined for as long as the caller is active
    private suspend fun observeSubscriptionStates(manager: SubscriptionManager) {
        // combine emits only once every flow has a value, so the two onStart seeds let the first
        // refresh run as soon as subscriptionState emits; after that, any emission from any of the
        // three refreshes again.
        combine(
            manager.subscriptionState,
            manager.limitResetPulse.onStart { emit(0L) },
            AutoSetupState.signal.onStart { emit(Unit) },
        ) { _, _, _ -> }.collect { AutoSetupState.refresh() }
    }

    // Collecting a shared flow only ends by cancellation
    private suspend fun observeConnectState(view: ConnectButtonView): Nothing {
        // The return type is Nothing, since this collect never completes normally.
        AutoSetupState.state.collect(ConnectStateCollector(view, 1))
    }

    private suspend fun collectFlow(flow: Flow<*>) {
        // Values are discarded; this suspends until the flow completes and keeps only upstream
        // side effects.
        flow.collect { }
    }

    // After 3 s, sends the service command again if the state is still "connecting"
    private suspend fun checkConnecting(watcher: ConnectButton) {
        delay(3000)
        // If the state is still "connecting" after 3 s, command 1 is sent again; a fragment
        // without a context skips it.
        if (watcher.viewModel.connectionState.value == "connecting") {
            watcher.fragment.context?.let {
                ForegroundServiceHelper.sendToService(1, it, "")
            }
        }
    }

    // Failures are ignored
    private suspend fun refreshEndpoints(auth: AuthResponse) {
        try {
            // CancellationException is an Exception too, so a cancellation here is swallowed as
            // well.
            EndpointRefresher.refreshIfNeeded(auth.token)
        } catch (e: Exception) {
        }
    }

    private suspend fun awaitJob(job: Job) {
        job.join()
    }

    private suspend fun relaySocks5(socket: Socket) {
        // Socket work runs on the IO dispatcher, and use closes the socket once the block returns
        // or throws.
        withContext(Dispatchers.IO) {
            socket.use { client ->
                Socks5ClientHandler(client)
            }
        }
    }

    // Any failure, timeout included, is logged and yields null
    private suspend fun fetchPushReminderConfig(repository: PushReminderConfigRepository): PushReminderConfig? =
        try {
            // When FETCH_TIMEOUT_MS passes, the fetch is cancelled; the
            // TimeoutCancellationException is caught below and yields null.
            withTimeout(PushReminderConfigRepository.FETCH_TIMEOUT_MS) {
                @Suppress("UNCHECKED_CAST")
                (FetchPushReminderConfig(repository, null) as suspend CoroutineScope.() -> PushReminderConfig?).invoke(this)
            }
        } catch (t: Throwable) {
            android.util.Log.w("PushReminderConfigSvc", "fetchPushReminderConfig failed", t)
            null
        }

    // Fades the view out after 3 s
    private suspend fun fadeOutView(view: FrameLayout) {
        delay(3000)
        // A view already removed from its parent is left as is, with no animation.
        val parent = view.parent as? ViewGroup ?: return
        // Taps are blocked during the 250 ms fade, and the end action detaches the view.
        view.isClickable = false
        view.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction { parent.removeView(view) }
            .start()
    }

    // Updates the progress notification and broadcasts the value inside the app package
    private suspend fun postSpeedTestProgress(service: SpeedTestService) {
        val progress = this.progress
        val notification = service.buildNotification(progress)
        // Reusing id 1002 means each call replaces the previous progress notification.
        service.getSystemService(NotificationManager::class.java)
            .notify(1002, notification)
        val intent = Intent("com.dalrinia.vpn.SPEED_TEST_PROGRESS").apply {
            // setPackage limits delivery to receivers in this app's own package.
            setPackage(service.packageName)
            putExtra("progress", progress)
        }
        service.sendBroadcast(intent)
    }

    /**
     * Unmapped kinds, including 5, 11 and 14, land here, so target must be a Deferred or the cast
     * throws.
     */
    private suspend fun awaitPending(target: Any): Any? = (target as Deferred<*>).await()
}
