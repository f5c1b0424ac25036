/*
 * Wraps an upstream flow so that a suspend action runs each time it is collected, in one of two
 * modes chosen by the constructor. In mode 0 the action runs first, and upstream is then collected
 * straight into the caller's collector. In any other mode, upstream is collected into an
 * EmitterFlow that carries the action.
 */
package app.core

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow, который либо выполняет action перед сбором upstream,
 * либо оборачивает коллектор в EmitterFlow с переданным action.
 */
class FlowCollectorAdapter2 private constructor(
    private val mode: Int,
    private val upstream: Flow<Any?>,
    private val collectAction: suspend (FlowCollector<Any?>) -> Unit
) : Flow<Any?> {

    constructor(
        upstream: Flow<Any?>,
        collectAction: suspend (FlowCollector<Any?>) -> Unit
    ) : this(1, upstream, collectAction)

    constructor(
        collectAction: suspend (FlowCollector<Any?>) -> Unit,
        upstream: SourceFlow
    ) : this(0, upstream, collectAction)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (mode) {
            0 -> {
                // action получает коллектор с проверкой контекста, затем собирается upstream
                val safeCollector = ContextCheckingCollector(collector, coroutineContext)
                // The finally block releases the wrapper even when the action throws. The
                // exception then propagates, so upstream is not collected.
                try {
                    collectAction(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
                upstream.collect(collector)
            }
            else -> upstream.collect(EmitterFlow(collector, collectAction))
        }
    }
}
