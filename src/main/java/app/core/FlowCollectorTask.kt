package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class FlowCollectorTask private constructor(
    val mode: Int,
    val host: LatestTransformFlow,
    val input: FlowCollector<Any?>,
    val payload: Any?,
) {
    /**
     * This constructor sets mode 1 and collects upstream. The payload constructor sets mode 0.
     */
    constructor(host: LatestTransformFlow, input: FlowCollector<Any?>) : this(1, host, input, null)

    constructor(host: LatestTransformFlow, input: FlowCollector<Any?>, payload: Any?) : this(0, host, input, payload)

    suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            // Passes a single value to the host's transform.
            0 -> host.transform.invoke(input, payload)
            // Collects the upstream flow; one holder is shared across all collected values.
            else -> {
                // A new holder is made on each invoke, so separate collections never share a
                // previous value.
                val previous = Ref.ObjectRef<Any?>()
                host.upstream.collect(LatestValueCollector(previous, scope, host, input))
            }
        }
    }
}
