/*
 * Holds the suspend state for the owner's collect call: the collector, the latest result and a
 * resume label.
 */
package app.core;

public final class ContinuationState extends Continuation3 {
    public FlowCollectorRef collector;
    public Object result;
    public int label;
    public final FlowSource owner;

    public ContinuationState(FlowSource owner, Continuation3 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks the label as a resumption, so collect can tell it apart from
        // a fresh call when it is re-entered.
        this.label |= Integer.MIN_VALUE;
        return this.owner.collect(null, this);
    }
}
