package com.dalrinia.vpn.subscription

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Set when the config call answered premium_required; cleared on the next successful fetch. */
object PremiumGate {
    private val state = MutableStateFlow(false)
    val required: StateFlow<Boolean> = state
    fun set(required: Boolean) { state.value = required }
}

class PremiumRequiredException : Exception("premium_required")
