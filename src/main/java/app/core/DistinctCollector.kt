package app.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * A decorated [FlowCollector] with two modes: mode 0 forwards a value only
 * when it differs from the previously forwarded one, mode 1 records a
 * downstream failure in the holder before rethrowing it.
 */
class DistinctCollector private constructor(
    private val mode: Int,
    private val downstream: FlowCollector<Any?>,
    private val lastValueHolder: ErrorHolder,
) : FlowCollector<Any?> {

    /**
     * Mode 0 stores the last forwarded value in the holder.
     */
    constructor(
        owner: FlowCollectorWrapper,
        holder: ErrorHolder,
        collector: FlowCollector<Any?>,
    ) : this(0, collector, holder)

    constructor(
        collector: FlowCollector<Any?>,
        holder: ErrorHolder,
    ) : this(1, collector, holder)

    override suspend fun emit(value: Any?) {
        if (mode == 0) {
            val lastValue = lastValueHolder.errorHolder
            // UNSET makes the first value pass even when it is null; after that, equality uses
            // equals, not identity.
            if (lastValue === Sentinels.UNSET || lastValue != value) {
                // The holder is updated before emitting, so a downstream failure still counts this
                // value as forwarded.
                lastValueHolder.errorHolder = value
                downstream.emit(value)
            }
        } else {
            try {
                downstream.emit(value)
            } catch (th: Throwable) {
                // Mode 1 stores the failure in the holder before rethrowing it.
                lastValueHolder.errorHolder = th
                throw th
            }
        }
    }
}
