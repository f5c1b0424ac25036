/*
 * Resumption state for a suspended emit call: it stores the resumed result, flags the label, and
 * re-enters the flow's emit with itself as continuation.
 */
package app.core;

public final class EmitContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final EmitterFlow flow;

    public EmitContinuation(EmitterFlow emitterFlow, ContinuationHandle continuation) {
        super(continuation);
        this.flow = emitterFlow;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // high bit marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        return this.flow.emit(null, this);
    }
}
