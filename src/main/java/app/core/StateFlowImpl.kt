/*
 * Holds one current value that collectors observe, skipping updates equal to what is already
 * stored. updateState, reached through emit and tryEmit, stores the value under the object lock
 * and then wakes or marks every collector slot. collect takes a slot and emits the value whenever
 * it differs from the last one sent. It then parks on the slot until an update marks it. The state
 * is read without locking through STATE, while the parity of sequence ensures only one updater
 * scans the slots at a time. A collector's slot is freed on any exception that leaves collect.
 */
package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateFlowImpl(initialState: Any?) : AbstractSharedFlow(), MutableStateFlow, Flow, FusibleFlow {
    // Current value; a null value is stored as CoreUtils.NULL
    @Volatile
    private var `_state$volatile`: Any? = initialState

    // Odd while an update is notifying the slots, even otherwise
    @JvmField
    var sequence: Int = 0

    /**
     * Never fails or suspends, because storing the value cannot be refused; a value equal to the
     * current one is dropped inside updateState.
     */
    override fun tryEmit(value: Any?): Boolean {
        updateState(value)
        return true
    }

    /**
     * Capacity 0, 1 or -2 combined with DROP_OLDEST already matches how this flow behaves, so it
     * returns itself; any other combination is handed to FlowUtils.fuseStateFlow.
     */
    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow =
        if ((capacity in 0..1 || capacity == -2) && onBufferOverflow == BufferOverflow.DROP_OLDEST) this
        else FlowUtils.fuseStateFlow(this, context, capacity, onBufferOverflow)

    /**
     * Suspending state machine kept in a StateFlowCollectFrame: label 0 starts, 1 restores and
     * restarts the loop, 2 resumes after a suspended emit, and 3 resumes after waiting on the
     * slot. It leaves only by suspending or by throwing.
     */
    override fun collect(collector: FlowCollector, continuation: Continuation): Any? {
        val frame: StateFlowCollectFrame
        // A frame passed back in with the sign bit of its label set is a resumption of this same
        // call, so the bit is cleared and the frame is reused; otherwise a new frame wraps the
        // caller's continuation.
        if (continuation is StateFlowCollectFrame && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = StateFlowCollectFrame(this, continuation)
        }
        val result = frame.result
        val suspended: Any = CoroutineSingletons.COROUTINE_SUSPENDED
        var job: Job? = null
        var lastState: Any? = null
        val slot: StateFlowSlot
        val activeCollector: FlowCollector
        val owner: StateFlowImpl
        // Resuming after an emit continues with the pending check
        var resumeAtPending = false
        when (frame.label) {
            0 -> {
                FlowUtils.throwOnFailure(result)
                // The slot is taken first, and every failure path below frees it again, so a
                // thrown exception never leaves it allocated.
                slot = allocateSlot() as StateFlowSlot
                activeCollector = collector
                owner = this
                try {
                    // Job of the collecting coroutine, checked on every loop turn so a cancelled
                    // collector stops even when no emit suspends.
                    job = frame.getContext().get(ContextKeys.JOB) as Job?
                    lastState = null
                } catch (e: Throwable) {
                    owner.freeSlot(slot)
                    throw e
                }
            }
            1 -> {
                slot = frame.slot
                activeCollector = frame.collector
                owner = frame.flow
                try {
                    FlowUtils.throwOnFailure(result)
                    job = frame.getContext().get(ContextKeys.JOB) as Job?
                    lastState = null
                } catch (e: Throwable) {
                    owner.freeSlot(slot)
                    throw e
                }
            }
            2 -> {
                lastState = frame.lastState
                job = frame.job
                slot = frame.slot
                activeCollector = frame.collector
                owner = frame.flow
                try {
                    FlowUtils.throwOnFailure(result)
                } catch (e: Throwable) {
                    owner.freeSlot(slot)
                    throw e
                }
                // The emit that suspended has finished, so the state check and emit are skipped
                // and the loop goes straight to consuming the slot's pending mark.
                resumeAtPending = true
            }
            3 -> {
                lastState = frame.lastState
                job = frame.job
                slot = frame.slot
                activeCollector = frame.collector
                owner = frame.flow
                try {
                    FlowUtils.throwOnFailure(result)
                } catch (e: Throwable) {
                    owner.freeSlot(slot)
                    throw e
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        try {
            while (true) {
                if (!resumeAtPending) {
                    val newState = STATE.get(owner)
                    // Cancellation is checked before emitting, so no value reaches the collector
                    // after its job stops being active.
                    if (job != null && !job.isActive()) {
                        throw job.getCancellationException()
                    }
                    // lastState starts as null and a stored state is never null, so the first turn
                    // always emits. Later turns emit only on a change: if the state goes 5, 6, 5
                    // before the collector looks again, it sees 5 equal to the last value and
                    // emits nothing.
                    if (lastState == null || lastState != newState) {
                        // Turns the internal null marker back into null for the collector.
                        val emitted = if (newState === CoreUtils.NULL) null else newState
                        frame.flow = owner
                        frame.collector = activeCollector
                        frame.slot = slot
                        frame.job = job
                        // All locals are saved in the frame with label 2 before emit, because a
                        // suspended emit resumes collect through this frame.
                        frame.lastState = newState
                        frame.label = 2
                        if (activeCollector.emit(emitted, frame) === suspended) {
                            return suspended
                        }
                        lastState = newState
                    }
                }
                resumeAtPending = false
                val slotState = slot.state
                val none = SlotStates.NONE
                // Swapping the slot back to NONE consumes any pending mark; PENDING means an
                // update arrived since the last check, so the loop reads the state again without
                // waiting.
                val previous = slotState.getAndSet(none)
                // The slot stays allocated for the whole collection, so its state is expected to
                // be non-null here.
                CoreUtils.checkNotNull(previous)
                if (previous === SlotStates.PENDING) {
                    continue
                }
                frame.flow = owner
                frame.collector = activeCollector
                frame.slot = slot
                frame.job = job
                frame.lastState = lastState
                frame.label = 3
                // Wait until an update marks this slot as pending
                var outcome: Any? = UnitHolder.INSTANCE
                // Cancellable waiter that resumes this frame at label 3; it is stored in the slot
                // only if the slot is still NONE.
                val waiter = CancellableContinuationImpl(1, ContinuationUtils.intercepted(frame))
                waiter.initCancellability()
                val waitState = slot.state
                // If an update made the slot PENDING meanwhile, the CAS fails and the waiter is
                // resumed at once with Unit, so getResult does not suspend and the loop goes on;
                // the PENDING mark is consumed on the next turn.
                while (!waitState.compareAndSet(none, waiter)) {
                    if (waitState.get() !== none) {
                        waiter.resumeWith(outcome)
                        break
                    }
                }
                val awaited = waiter.getResult()
                if (awaited === CoroutineSingletons.COROUTINE_SUSPENDED) {
                    outcome = awaited
                }
                if (outcome === suspended) {
                    return suspended
                }
            }
        } catch (e: Throwable) {
            owner.freeSlot(slot)
            throw e
        }
    }

    override fun createSlot(): AbstractSharedFlowSlot = StateFlowSlot()

    override fun createSlotArray(): Array<out AbstractSharedFlowSlot?> = arrayOfNulls<StateFlowSlot>(2)

    /**
     * Never suspends: the value is stored at once and Unit is returned.
     */
    override fun emit(value: Any?, continuation: Continuation): Any? {
        updateState(value)
        return UnitHolder.INSTANCE
    }

    /**
     * Stores the value and then notifies every allocated slot, with at most one thread running the
     * notify loop at a time.
     */
    fun updateState(value: Any?) {
        var newState = value
        if (newState == null) {
            newState = CoreUtils.NULL
        }
        var currentSequence: Int
        var currentSlots: Array<out AbstractSharedFlowSlot?>?
        synchronized(this) {
            val updater = STATE
            // An equal value returns early without touching sequence or slots, so no collector is
            // woken for it.
            if (CoreUtils.areEqual(updater.get(this), newState)) {
                return
            }
            updater.set(this, newState)
            currentSequence = sequence
            // An odd sequence means a notify loop is already running.
            if (currentSequence and 1 != 0) {
                // Another thread is notifying the slots; it will pick up this update
                currentSequence += 2
                sequence = currentSequence
                return
            }
            // An odd value claims the notify loop. For example, A moves sequence from 0 to 1 and
            // scans; B updates meanwhile, sees 1 and stores 3. A finishes, finds 3 instead of 1,
            // takes 3 and scans again, then finds 3 unchanged and stores 4.
            currentSequence++
            sequence = currentSequence
            // The slot array is captured under the lock but scanned outside it, so collectors can
            // take or free slots during the scan.
            currentSlots = slots
        }
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val stateSlots = currentSlots as Array<StateFlowSlot?>?
            if (stateSlots != null) {
                for (slot in stateSlots) {
                    if (slot != null) {
                        val slotState = slot.state
                        markPending@ while (true) {
                            // A null slot state means the slot is not in use and is skipped; a
                            // slot already PENDING needs nothing more.
                            val current = slotState.get() ?: break
                            val pending = SlotStates.PENDING
                            if (current === pending) {
                                break
                            }
                            val none = SlotStates.NONE
                            if (current === none) {
                                // NONE becomes PENDING so a collector that has not parked yet
                                // notices the update; a failed CAS with a changed state goes back
                                // and reads it again.
                                do {
                                    if (slotState.compareAndSet(current, pending)) {
                                        break@markPending
                                    }
                                } while (slotState.get() === current)
                                continue
                            }
                            // A collector is suspended on this slot: wake it up
                            do {
                                // Otherwise the slot holds a parked waiter: the slot is reset to
                                // NONE and the waiter resumed, which restarts its collect loop to
                                // read the new state.
                                if (slotState.compareAndSet(current, none)) {
                                    (current as CancellableContinuationImpl).resumeWith(UnitHolder.INSTANCE)
                                    break@markPending
                                }
                            } while (slotState.get() === current)
                        }
                    }
                }
            }
            synchronized(this) {
                val latestSequence = sequence
                // No update arrived during the scan, so sequence becomes even again and the method
                // ends; otherwise the scan repeats with the newer slot array and sequence.
                if (latestSequence == currentSequence) {
                    currentSequence++
                    sequence = currentSequence
                    return
                }
                currentSlots = slots
                currentSequence = latestSequence
            }
        }
    }

    /**
     * Reads without locking and maps CoreUtils.NULL back to null.
     */
    override fun getValue(): Any? {
        val nullSymbol = CoreUtils.NULL
        val state = STATE.get(this)
        if (state === nullSymbol) {
            return null
        }
        return state
    }

    companion object {
        /**
         * Atomic access to the volatile state field, used by collect and getValue for reads
         * without the lock, and by updateState while holding it.
         */
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<StateFlowImpl, Any> =
            AtomicReferenceFieldUpdater.newUpdater(StateFlowImpl::class.java, Any::class.java, "_state\$volatile")
    }
}
