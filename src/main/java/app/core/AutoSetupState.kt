package app.core

import androidx.lifecycle.Observer
import com.dalrinia.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Coordinates the connect set-up: whether the post-VPN set-up has started, whether a set-up step
 * is running, and the connect-button display state derived from the observed view model.
 */
object AutoSetupState {
    @JvmField val instance: AutoSetupState = this
    /** Set once the post-VPN set-up coroutine was launched; cleared by reset. */
    @JvmField @Volatile var started = false
    /** A set-up step (config fetch/import) is in progress. */
    @JvmField @Volatile var running = false
    /** The set-up reached the step where servers are expected (empty list shows "no server"). */
    @JvmField @Volatile var serverStepActive = false
    /** Emits each time the post-VPN set-up begins. */
    @JvmField val signal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The view model whose live data is observed; see ActionRunnable kind 21. */
    @JvmField var viewModel: MainViewModel? = null
    @JvmField val state = MutableStateFlow<DisplayState>(IdleState)
    /** Any change of the observed view model re-derives the state. */
    @JvmField val observer = Observer<Any?> { refresh() }

    /** Re-derives the display state from the view model and the stored servers. */
    @JvmStatic fun refresh() {
        state.value = runCatching { ConnectButtonStateResolver.resolve() }.getOrDefault(state.value)
    }

    @JvmStatic fun update() = refresh()

    @JvmStatic fun notifyChanged() = refresh()

    /** A server was picked: the "no server" step is over. */
    @JvmStatic fun onServerSelected() {
        serverStepActive = false
        refresh()
    }

    /** A set-up step begins (HomeFragment shows its pulsing status text meanwhile). */
    @JvmStatic fun start() {
        running = true
        serverStepActive = true
        refresh()
    }

    /** A set-up step ended, with or without success. */
    @JvmStatic fun run() {
        running = false
        refresh()
    }

    /** Set-up gave up or was undone: the next ensurePostVpnSetupStarted starts it again. */
    @JvmStatic fun reset() {
        synchronized(this) { started = false }
        running = false
        serverStepActive = false
        refresh()
    }

    /** Starts the post-VPN set-up once for the current view model and attaches its observers. */
    @JvmStatic fun ensurePostVpnSetupStarted() {
        val vm = MainViewModel.instance ?: return
        AnimationEndAction(vm.getApplication(), 6, vm).run()
    }
}
