/*
 * Collects according to the integer kind fixed at construction, which decides how the untyped
 * operator is cast: as an upstream flow at 0, as a suspend collector block at 1, and as an array
 * of flows otherwise. The secondary constructor always pairs a block with kind 1.
 */
package app.core

import kotlin.coroutines.coroutineContext

class ComposedFlow(val operator: Any?, val kind: Int) : Flow2 {

    constructor(block: suspend ValueCollector<Any?>.() -> Unit) : this(block, 1)

    override suspend fun collect(collector: ValueCollector<Any?>) {
        when (kind) {
            // Forwards to the upstream flow through an indexed collector
            0 -> (operator as CooperativeCancellation).collect(
                IndexedCollector(
                    collector,
                    0
                )
            )
            // Runs the flow block against a context-checking collector
            1 -> {
                // The wrapper is built on each collect from the collecting coroutine's context, so
                // each collection gets its own instance.
                val safeCollector = SafeFlowCollector(collector, coroutineContext)
                try {
                    (operator as suspend ValueCollector<Any?>.() -> Unit).invoke(safeCollector)
                } finally {
                    // In finally so the release runs whether the block returns, throws or is
                    // cancelled.
                    safeCollector.releaseIntercepted()
                }
            }
            // Combines an array of flows
            else -> {
                // Any kind other than 0 or 1 lands here, so operator must then be an Array<Flow2>
                // or the cast throws ClassCastException.
                val soLeader = operator as Array<Flow2>
                FlowCombineSupport.combineAll(
                    collector,
                    CacheScope(soLeader, 9),
                    FirstContextEmitter(3, null),
                    soLeader
                )
            }
        }
    }
}
