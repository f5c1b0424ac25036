package app.core

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

// Forwards each emitted value, tagged with this collector's slot, downstream,
// then yields so other producers get a turn.
internal class FlowCollectorAdapter(
    private val downstream: SendChannel<Any?>,
    private val slot: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.send(IndexedValue(slot, value))
        // yield also checks cancellation, so a cancelled collector stops at the next emit.
        yield()
    }
}
