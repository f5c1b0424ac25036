/*
 * Connects task callbacks to a PendingTask: success, failure and cancel each set the matching
 * outcome on it, while dispatch hands the work to the executor.
 */
package app.core;

import java.util.concurrent.Executor;

public final class TaskCallbacks implements CancelListener, SuccessListener, FailureListener, TaskListener {
    public final int kind;
    public final Executor executor;
    public final TaskContext owner;
    public final PendingTask task;

    public TaskCallbacks(Executor executor, TaskContext owner, PendingTask task, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void dispatch(WorkTask task) {
        switch (kind) {
            case 0:
                // Kind 0 wraps the task in a SuccessNotifier and every other kind in a
                // DelayedRunnable; both run on the executor, not on the calling thread.
                executor.execute(new SuccessNotifier(10, this, task, false));
                return;
            default:
                executor.execute(new DelayedRunnable(11, this, task, false));
                return;
        }
    }

    @Override
    public void onCanceled() {
        // Cancel, failure and success each settle the same PendingTask, so the first outcome
        // delivered decides it.
        task.setCanceled();
    }

    @Override
    public void onFailure(Exception exc) {
        task.setFailure(exc);
    }

    @Override
    public void onSuccess(Object obj) {
        task.setResult(obj);
    }
}
