/*
 * Continuation that re-enters SuspendingTask.execute when it is resumed. Before that call it
 * stores the result and sets the sign bit of resumeState; firstValue and secondValue hold nothing
 * until execute sets them.
 */
package app.core;

public final class StateMachineContinuation extends Continuation3 {
    public Object firstValue;
    public Object secondValue;
    public int resumeState;
    public Object savedResult;
    public final SuspendingTask worker;

    public StateMachineContinuation(SuspendingTask suspendingTask, Continuation3 continuation3) {
        super(continuation3);
        this.worker = suspendingTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.savedResult = obj;
        this.resumeState |= Integer.MIN_VALUE;
        return this.worker.execute(this);
    }
}
