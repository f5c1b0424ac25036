/*
 * Saved state for MigrationRunner.execute: it stores the resumed result, marks the label as
 * resumed, and calls execute again with itself to continue the suspended call.
 */
package app.core;

public final class SuspendContinuation extends Continuation3 {
    public MigrationRunner helper;
    public final MigrationRunner owner;
    public int label;
    public Object result;

    public SuspendContinuation(MigrationRunner owner, Continuation3 continuation3) {
        super(continuation3);
        this.owner = owner;
    }

    @Override // app.core.Continuation3
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit flags this continuation as a resumption, not a first call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(this);
    }
}
