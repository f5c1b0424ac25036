/*
 * Continuation for a suspending call in TunnelWatchers. On resume it stores the result, sets the
 * sign bit of label, and re-enters handleDeadLocation with itself.
 */
package app.core;

public final class SuspendCallContinuation extends BaseContinuation {
    public final TunnelWatchers owner;
    public Object result;
    public int label;

    public SuspendCallContinuation(TunnelWatchers owner, BaseContinuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Following Kotlin's state-machine convention, the sign bit marks a resumption, so the
        // re-entered method can tell it apart from a first call.
        this.label |= Integer.MIN_VALUE;
        return TunnelWatchers.handleDeadLocation(this.owner, null, this);
    }
}
