/*
 * Saved state of a suspended DistinctCollector.emit call: it keeps the resumed result and the
 * label, and on resume calls emit again with itself to continue.
 */
package app.core;

import kotlin.coroutines.Continuation;

public final class EmitContinuation2 extends Continuation3 {
    public DistinctCollector collector;
    public final DistinctCollector owner;
    public Object result;
    public int label;

    public EmitContinuation2(DistinctCollector distinctCollector, Continuation continuation2) {
        super(continuation2);
        this.owner = distinctCollector;
    }

    @Override // app.core.Continuation3
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit flags the label as a resumption, the Kotlin coroutine convention
        // for reusing an existing state object.
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
