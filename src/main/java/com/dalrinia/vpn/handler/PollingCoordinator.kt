package com.dalrinia.vpn.handler

import com.dalrinia.vpn.AngApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Asks for the VPN assignment at once, after the server selection changed (the argument is that call's result). */
object PollingCoordinator {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun pollNow(@Suppress("UNUSED_PARAMETER") after: Any?) {
        scope.launch {
            try {
                AssignmentRefresher.refresh(AngApplication.application, AssignmentRefresher.Trigger.POLL)
            } catch (e: Exception) {
                android.util.Log.w("PollingCoordinator", "pollNow: ${e.message}")
            }
        }
    }
}
