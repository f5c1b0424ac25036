package app.core

import com.dalrinia.vpn.subscription.SubscriptionState
import kotlinx.coroutines.flow.FlowCollector

/** Applies [action] to [value] and emits the result. */
suspend fun <T, R> FlowCollector<R>.emitFromFunction(value: T, action: suspend (T) -> R) {
    // The action runs before emit, so if it throws, nothing is emitted.
    emit(action(value))
}

/** Emits the result of [block] for one combined (subscription, tick, transition) sample. */
suspend fun <R> FlowCollector<R>.emitConnectState(
    subscription: SubscriptionState,
    tick: Long,
    transition: Unit,
    block: suspend () -> R,
) {
    // Only the block's result is emitted; the other arguments do not affect it.
    emit(block())
}
