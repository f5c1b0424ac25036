/*
 * Refreshes the protection screen in three nested modes: the default mode re-runs the polling mode
 * each time the fragment's view reaches RESUMED, and the polling mode starts one status load, then
 * calls loadDays(false) every 5 seconds until cancelled.
 */
package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.ui.protection.ProtectionFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine body for [ProtectionFragment]'s status-poll launches.
 */
internal class ProtectionStatusTask(
    private val protectionFragment: ProtectionFragment,
    private val mode: Int
) {
    suspend fun run() {
        when (mode) {
            MODE_LOAD_INITIAL -> {
                val response = withContext(Dispatchers.IO) {
                    ProtectionSync.load()
                }
                // A null or unsuccessful response keeps the previous protectionResponse, but days
                // are still loaded.
                if (response?.success == true) {
                    protectionFragment.protectionResponse = response
                }
                protectionFragment.loadDays(true)
            }

            MODE_LOAD_DAYS_INITIAL_THEN_POLL -> {
                // Load the protection status once, then keep polling.
                val scope = protectionFragment.viewLifecycleOwner.lifecycleScope
                // Launched in the view's lifecycle scope, not this block, so it is not cancelled
                // when the view leaves RESUMED. Each resume starts another load.
                scope.launch { ProtectionStatusTask(protectionFragment, MODE_LOAD_INITIAL).run() }
                // Poll the days status every 5s.
                while (true) {
                    delay(5000)
                    protectionFragment.loadDays(false)
                }
            }

            else -> {
                val view = protectionFragment.viewLifecycleOwner
                // Suspends until the view is destroyed, cancelling the poll loop below RESUMED and
                // restarting it on each return.
                view.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    ProtectionStatusTask(protectionFragment, MODE_LOAD_DAYS_INITIAL_THEN_POLL).run()
                }
            }
        }
    }

    companion object {
        private const val MODE_LOAD_INITIAL = 0
        private const val MODE_LOAD_DAYS_INITIAL_THEN_POLL = 1
    }
}
